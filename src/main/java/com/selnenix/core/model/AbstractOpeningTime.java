/*
 * Abstract persistable base that adds one orderType string, shared by every subclass.
 */
package com.selnenix.core.model;

public abstract class AbstractOpeningTime extends Persistable {
    private String orderType;

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }
}
