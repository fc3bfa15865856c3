/*
 * Holds four string fields for an account: its id, a customer reference, a brand and last4. It has
 * no Persistable id, since it does not extend that class.
 */
package com.selnenix.core.model;

public class ExternalAccount {
    /**
     * This id is a String, unlike the Integer ids of Persistable types.
     */
    private String id;
    private String customer;
    private String brand;
    private String last4;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getLast4() {
        return last4;
    }

    public void setLast4(String last4) {
        this.last4 = last4;
    }
}
