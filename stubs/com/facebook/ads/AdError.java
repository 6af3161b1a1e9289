/*
 * Stand-in for Facebook Audience Network's AdError (ads are not rebuilt).
 */
package com.facebook.ads;

public class AdError {

    private final String errorMessage;

    /**
     * Audience Network's AdError also carries an error code; only the message is kept here.
     */
    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
