// A stand-in for the PRDownloader library (com.downloader), written for running this app here.
package com.downloader;

/** Called on the main thread. */
public interface OnPauseListener {
    void onPause();
}
