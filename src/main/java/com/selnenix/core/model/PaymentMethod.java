/*
 * Describes one payment option: the order type and payment type it serves, its status, numeric
 * form and charge mode codes, amount limits, and the branch integration it goes through. Order
 * type and status are free strings rather than the OrderType enum, so they must be compared as
 * text. For example, "DELIVERY".equals(getOrderType()) rather than comparing against an enum
 * constant.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

public class PaymentMethod extends Persistable {
    private String orderType;
    private String paymentType;
    private String status;
    /**
     * paymentForm and chargeMode are ints with no named constants here, so a new instance holds 0
     * for both.
     */
    private int paymentForm;
    private int chargeMode;
    /**
     * charge, freeAmount and minimumAmount are BigDecimal and may be null. Compare them with
     * compareTo, because equals treats 2.0 and 2.00 as different.
     */
    private BigDecimal charge;
    private BigDecimal freeAmount;
    private BigDecimal minimumAmount;
    private BranchIntegration branchIntegration;

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPaymentForm() {
        return paymentForm;
    }

    public void setPaymentForm(int paymentForm) {
        this.paymentForm = paymentForm;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(int chargeMode) {
        this.chargeMode = chargeMode;
    }

    public BigDecimal getCharge() {
        return charge;
    }

    public void setCharge(BigDecimal charge) {
        this.charge = charge;
    }

    public BigDecimal getFreeAmount() {
        return freeAmount;
    }

    public void setFreeAmount(BigDecimal freeAmount) {
        this.freeAmount = freeAmount;
    }

    public BigDecimal getMinimumAmount() {
        return minimumAmount;
    }

    public void setMinimumAmount(BigDecimal minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public BranchIntegration getBranchIntegration() {
        return branchIntegration;
    }

    public void setBranchIntegration(BranchIntegration branchIntegration) {
        this.branchIntegration = branchIntegration;
    }
}
