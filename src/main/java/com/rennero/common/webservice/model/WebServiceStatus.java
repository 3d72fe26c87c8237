/*
 * Carries a call's outcome as an immutable pair of a status word and a message. Callers build it
 * only through the two factories, which fix the status to "success" or "error", and read it back
 * through the getters.
 */
package com.rennero.common.webservice.model;

/**
 * The outcome of a web service call, written as JSON: {"status":"success"|"error","message":...}.
 */
public class WebServiceStatus {

    private final String status;
    private final String message;

    private WebServiceStatus(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public static WebServiceStatus success(String message) {
        return new WebServiceStatus("success", message);
    }

    public static WebServiceStatus error(String message) {
        return new WebServiceStatus("error", message);
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
