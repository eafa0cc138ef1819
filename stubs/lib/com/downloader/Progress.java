// A stand-in for the PRDownloader library (com.downloader), written for running this app here.
package com.downloader;

/** Bytes written so far and the size the server announced. */
public class Progress {
    public long currentBytes;
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }

    @Override
    public String toString() {
        return "Progress[currentBytes=" + currentBytes + ", totalBytes=" + totalBytes + "]";
    }
}
