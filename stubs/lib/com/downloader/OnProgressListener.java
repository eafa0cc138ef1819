// A stand-in for the PRDownloader library (com.downloader), written for running this app here.
package com.downloader;

/** Called on the main thread, only while the total size is known (totalBytes > 0). */
public interface OnProgressListener {
    void onProgress(Progress progress);
}
