/*
 * Holds the settings for one order type at a branch: an order time, a minutes-before-close figure
 * and flags for active, serving now, pre-ordering and ordering for now. Every field is a plain
 * property, and equality and hashing are keyed on the id inherited from Persistable.
 */
package com.selnenix.core.model;

public class Service extends Persistable {
        private String orderType;
	private int orderTime;
	private int minsBeforeClose;
        private boolean active;
        private boolean servingNow;
        private boolean hasPreOrdering;
        private boolean orderForNow;
        /**
         * Boxed, so it can stay null until a branch is linked; the int fields default to 0 and the
         * booleans to false.
         */
        private Integer branchId;

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public int getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(int orderTime) {
        this.orderTime = orderTime;
    }

    public int getMinsBeforeClose() {
        return minsBeforeClose;
    }

    public void setMinsBeforeClose(int minsBeforeClose) {
        this.minsBeforeClose = minsBeforeClose;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isServingNow() {
        return servingNow;
    }

    public void setServingNow(boolean servingNow) {
        this.servingNow = servingNow;
    }

    public boolean getHasPreOrdering() {
        return hasPreOrdering;
    }

    public void setHasPreOrdering(boolean hasPreOrdering) {
        this.hasPreOrdering = hasPreOrdering;
    }

    public boolean getOrderForNow() {
        return orderForNow;
    }

    public void setOrderForNow(boolean orderForNow) {
        this.orderForNow = orderForNow;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }
    
    @Override
    public boolean equals(Object o) {
        // Two Services are equal only when both carry the same non-null id; an instance with no id
        // equals nothing, not even itself.
        return (o instanceof Service) && (getId() != null) && getId().equals(((Service) o)
                .getId());
    }

    @Override
    public int hashCode() {
        // Adding the class hash keeps same-id entities of different types apart; without an id the
        // hash comes from Persistable, so it changes once an id is assigned.
        if (getId() != null)
                return getClass().hashCode() + getId().hashCode();
        return super.hashCode();
    }
}
