/*
 * Records a gateway payment id against a customer order id and a branch id, all nullable, so a
 * record without an id may carry nulls. Equality and hashing use the id from Persistable, not the
 * payment id.
 */
package com.selnenix.core.paymentgateway;

import com.selnenix.core.model.Persistable;

public class PayPalPayment extends Persistable {

    private String paymentID;
    private Integer customerOrderID;
    private Integer branchID;

    public String getPaymentID() {
        return paymentID;
    }

    public void setPaymentID(String paymentID) {
        this.paymentID = paymentID;
    }

    public Integer getCustomerOrderID() {
        return customerOrderID;
    }

    public void setCustomerOrderID(Integer customerOrderID) {
        this.customerOrderID = customerOrderID;
    }

    public Integer getBranchID() {
        return branchID;
    }

    public void setBranchID(Integer branchID) {
        this.branchID = branchID;
    }

    @Override
    public boolean equals(Object o) {
            // Two records with the same paymentID but different or missing ids are not equal.
            return (o instanceof PayPalPayment) && (getId() != null) && getId().equals(((PayPalPayment) o)
                            .getId());
    }

    @Override
    public int hashCode() {
            if (getId() != null)
                    return getClass().hashCode() + getId().hashCode();
            return super.hashCode();
    }
}
