/*
 * One time slot in a product's day availability, linked to its ProductDayTime by id; two slots are
 * equal only when both hold the same non-null id.
 */
package com.selnenix.core.model;

/**
 <pre>
 <b>Table: </b>stores product day time slot.
 </pre>
 */
public class ProductDayTimeSlot extends AbstractTimeSlot {

    //Foreign Key
    private Integer productDayTimeId;

    public Integer getProductDayTimeId() {
        return productDayTimeId;
    }

    public void setProductDayTimeId(Integer productDayTimeId) {
        this.productDayTimeId = productDayTimeId;
    }

    @Override
    public boolean equals(Object other) {
        // Slots with the same times but different ids stay unequal, since only the id is compared.
        return (other instanceof ProductDayTimeSlot) && getId() != null &&
                getId().equals(((ProductDayTimeSlot) other).getId());
    }

    @Override
    public int hashCode() {
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
