// A stand-in for the PRDownloader library (com.downloader), written for running this app here.
package com.downloader;

/** Called on the main thread, exactly once per started download. */
public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
