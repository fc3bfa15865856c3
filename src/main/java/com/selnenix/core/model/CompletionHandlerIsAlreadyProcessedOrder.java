package com.selnenix.core.model;

/**
 * Outcome of looking an order up among past Spreedly transactions. status: 0 not found,
 * 1 found and succeeded, 2 found and failed; null with an error when the lookup failed.
 */
public class CompletionHandlerIsAlreadyProcessedOrder {
    private Integer status;
    private boolean success;
    private Error error;
    private String message;

    public CompletionHandlerIsAlreadyProcessedOrder(Integer status, boolean success, Error error, String message) {
        this.status = status;
        this.success = success;
        this.error = error;
        this.message = message;
    }

    public Integer getStatus() {
        return status;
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
