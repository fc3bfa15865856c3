/*
 * Carries the data of one Stripe charge as plain mutable properties, with no parsing or checking
 * of its own. The amount and the date are held as strings, so the code that fills and reads them
 * settles their format between itself. Every field starts as null, including the two Integer ids.
 */
package com.selnenix.core.paymentgateway.request.stripe;

public class StripeChargeRequest {
    /**
     * Kept as text, not a number, so nothing here limits it to a valid amount.
     */
    private String amount;
    private String currency;
    private String description;
    private String name;
    private String date;
    private String token;
    /**
     * In Stripe's API, an idempotency key lets a repeated request count as the same charge and not
     * as a new one. Nothing here creates or checks it.
     */
    private String idempotencyKey;
    private String timeZone;
    /**
     * Two customer ids sit side by side, the Stripe one as text and the local one as an Integer.
     * Nothing here keeps them in step.
     */
    private String stripeCustomerID;
    private String customerOrderID;
    private Integer customerID;
    private Integer branchID;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    public void setIdempotencyKey(String idempotencyKey) {
        this.idempotencyKey = idempotencyKey;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getStripeCustomerID() {
        return stripeCustomerID;
    }

    public void setStripeCustomerID(String stripeCustomerID) {
        this.stripeCustomerID = stripeCustomerID;
    }

    public String getCustomerOrderID() {
        return customerOrderID;
    }

    public void setCustomerOrderID(String customerOrderID) {
        this.customerOrderID = customerOrderID;
    }

    public Integer getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Integer customerID) {
        this.customerID = customerID;
    }

    public Integer getBranchID() {
        return branchID;
    }

    public void setBranchID(Integer branchID) {
        this.branchID = branchID;
    }
}
