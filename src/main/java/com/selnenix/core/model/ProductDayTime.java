/*
 * Availability of a product on one day, given as a day number and that day's time slots. Each
 * ProductDayTimeSlot links back via productDayTimeId. Identity follows the inherited id.
 */
package com.selnenix.core.model;

import java.util.Collection;

/**
 <pre>
 <b>Table: </b> stores product day time.
 </pre>
 */
public class ProductDayTime extends Persistable {
    /**
     * Unlike the int day in DayOpeningTime, this is an Integer and reads null when unset.
     */
    private Integer day;

    private Collection<ProductDayTimeSlot> productDayTimeSlots;

    public Integer getDay() {
        return day;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    public Collection<ProductDayTimeSlot> getProductDayTimeSlots() {
        return productDayTimeSlots;
    }

    public void setProductDayTimeSlots(Collection<ProductDayTimeSlot> productDayTimeSlots) {
        this.productDayTimeSlots = productDayTimeSlots;
    }

    @Override
    public boolean equals(Object other) {
        // A null id never matches, so unsaved entries stay distinct.
        return (other instanceof ProductDayTime) && getId() != null &&
                getId().equals(((ProductDayTime) other).getId());
    }

    @Override
    public int hashCode() {
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
