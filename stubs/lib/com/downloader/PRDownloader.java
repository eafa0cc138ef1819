// A stand-in for the PRDownloader library (com.downloader), written for running this app here.
package com.downloader;

import android.content.Context;

/** Entry point: download(url, dirPath, fileName).build() gives a request to configure and start. */
public final class PRDownloader {
    private PRDownloader() {
    }

    /** Nothing to set up: downloads need no context here. */
    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static final class DownloadRequestBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;

        DownloadRequestBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        /**
         * Only build() exists here; PRDownloader's builder also sets a tag, priority, timeouts and
         * headers first.
         */
        public DownloadRequest build() {
            return new DownloadRequest(url, dirPath, fileName);
        }
    }
}
