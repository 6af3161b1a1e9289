/*
 * Stand-in for the StartApp SDK's Ad (ads are not rebuilt).
 */
package com.startapp.android.publish;

public class Ad {

    protected String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
