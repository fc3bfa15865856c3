package com.selnenix.core.model;

import org.json.JSONObject;

/**
 * Outcome of a Spreedly purchase: the gateway's transaction, whether the call completed, and the
 * error and message when it did not.
 */
public class CompletionHandlerSpreedly {
    private JSONObject response;
    private boolean success;
    private Error error;
    private String message;

    public CompletionHandlerSpreedly(JSONObject response, boolean success, Error error, String message) {
        this.response = response;
        this.success = success;
        this.error = error;
        this.message = message;
    }

    public JSONObject getResponse() {
        return response;
    }

    public boolean getSuccess() {
        return success;
    }

    public Error getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
