// A stand-in for the PRDownloader library (com.downloader), written for running this app here.
package com.downloader;

/** Why a download failed: the server answered with an error status, or the connection or file write failed. */
public class Error {
    /**
     * No getters here; PRDownloader's Error offers isServerError() and isConnectionError().
     */
    private final boolean serverError;
    private final boolean connectionError;
    private final int responseCode;
    private final String message;

    Error(boolean serverError, boolean connectionError, int responseCode, String message) {
        this.serverError = serverError;
        this.connectionError = connectionError;
        this.responseCode = responseCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "Error[serverError=" + serverError + ", connectionError=" + connectionError
                + ", responseCode=" + responseCode + ", message=" + message + "]";
    }
}
