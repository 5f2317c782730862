// Stand-in for PRDownloader's download error (com.downloader).
package com.downloader;

/**
 * Carries only a response code and server message; the library's error also tells connection
 * failures from server failures.
 */
public class Error {
    private final int responseCode;
    private final String serverErrorMessage;

    Error(int responseCode, String serverErrorMessage) {
        this.responseCode = responseCode;
        this.serverErrorMessage = serverErrorMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
