/*
 * One time slot belonging to a recurring day's opening time, joined to its parent by id only; two
 * slots are equal only when both carry the same non-null id.
 */
package com.selnenix.core.model;

/**
 <pre>
 <b>Table: </b> stores day time slots details.
 </pre>
 */
public class DayTimeSlot extends AbstractTimeSlot {

    /**
     * Id of the owning DayOpeningTime.
     */
    private Integer dayOpeningTimeId;

    public Integer getDayOpeningTimeId() {
        return dayOpeningTimeId;
    }

    public void setDayOpeningTimeId(Integer dayOpeningTimeId) {
        this.dayOpeningTimeId = dayOpeningTimeId;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof DayTimeSlot) && getId() != null &&
                getId().equals(((DayTimeSlot) other).getId());
    }

    @Override
    public int hashCode() {
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
