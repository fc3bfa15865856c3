/*
 * Opening hours for one specific date, held as the date string plus the time slots that apply on
 * it. Each DateTimeSlot points back through its own dateOpeningTimeId. Equality and hashing follow
 * the inherited id.
 */
package com.selnenix.core.model;

import java.util.Collection;

/**
 <pre>
 <b>Table: </b> stores specific date all opening time detail.
 </pre>
 */
public class DateOpeningTime extends AbstractOpeningTime {
    private String specificDate;

    /**
     * The slots are held as objects here, while each slot keeps only the parent's id, so the two
     * sides are set independently.
     */
    private Collection<DateTimeSlot> dateTimeSlots;

    //specific date
    public String getSpecificDate() {
        return specificDate;
    }

    public void setSpecificDate(String specificDate) {
        this.specificDate = specificDate;
    }

    //All Date time slots
    public Collection<DateTimeSlot> getDateTimeSlots() {
        return dateTimeSlots;
    }

    public void setDateTimeSlots(Collection<DateTimeSlot> dateTimeSlots) {
        this.dateTimeSlots = dateTimeSlots;
    }

    @Override
    public boolean equals(Object other) {
        // A null id never matches, so an unsaved entry is distinct from every other entry.
        return (other instanceof DateOpeningTime) && getId() != null &&
                getId().equals(((DateOpeningTime) other).getId());
    }

    @Override
    public int hashCode() {
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
