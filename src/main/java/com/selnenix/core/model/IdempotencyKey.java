/*
 * Persistable record with one text field, customerDateCreated; nothing parses that field or checks
 * that it is unique.
 */
package com.selnenix.core.model;

public class IdempotencyKey extends Persistable {
    private String customerDateCreated;

    public String getCustomerDateCreated() {
        return customerDateCreated;
    }

    public void setCustomerDateCreated(String customerDateCreated) {
        this.customerDateCreated = customerDateCreated;
    }
}
