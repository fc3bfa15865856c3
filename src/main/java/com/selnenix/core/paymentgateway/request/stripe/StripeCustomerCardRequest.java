/*
 * Holds a card source string and a branch id as plain nullable properties, with no checks on
 * either.
 */
package com.selnenix.core.paymentgateway.request.stripe;

public class StripeCustomerCardRequest {
    private String source;
    private Integer branchID;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Integer getBranchID() {
        return branchID;
    }

    public void setBranchID(Integer branchID) {
        this.branchID = branchID;
    }
}
