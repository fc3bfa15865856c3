/*
 * One time slot inside a date-specific opening time, tied to its parent only by the parent's id;
 * two slots are equal only when both carry the same non-null id.
 */
package com.selnenix.core.model;

/**
 <pre>
 <b>Table: </b> stores specific date time slots.
 </pre>
 */
public class DateTimeSlot extends AbstractTimeSlot {

    /**
     * Id of the DateOpeningTime whose slot collection this slot belongs to.
     */
    private Integer dateOpeningTimeId;

    public Integer getDateOpeningTimeId() {
        return dateOpeningTimeId;
    }

    public void setDateOpeningTimeId(Integer dateOpeningTimeId) {
        this.dateOpeningTimeId = dateOpeningTimeId;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof DateTimeSlot) && getId() != null &&
                getId().equals(((DateTimeSlot) other).getId());
    }

    @Override
    public int hashCode() {
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
