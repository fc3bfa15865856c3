/*
 * Opening hours for a recurring day, stored as a day number with that day's slots. Each
 * DayTimeSlot links back through dayOpeningTimeId, and identity follows the inherited id.
 */
package com.selnenix.core.model;

import java.util.Collection;

/**
 <pre>
 <b>Table: </b> stores day's opening time 
 </pre>
 */
public class DayOpeningTime extends AbstractOpeningTime {
    /**
     * Day number as a primitive int, so an entry whose day was never set reads 0 rather than null.
     */
    private int day;

    private Collection<DayTimeSlot> dayTimeSlots;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public Collection<DayTimeSlot> getDayTimeSlots() {
        return dayTimeSlots;
    }

    public void setDayTimeSlots(Collection<DayTimeSlot> dayTimeSlots) {
        this.dayTimeSlots = dayTimeSlots;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof DayOpeningTime) && getId() != null &&
                getId().equals(((DayOpeningTime) other).getId());
    }

    @Override
    public int hashCode() {
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
