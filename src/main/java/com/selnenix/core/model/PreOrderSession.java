/*
 * Holds one date and day, both as text, with the PreOrderTimeSlot collection that belongs to them
 * and the inherited id. Nothing checks that the day matches the date; both are stored as given.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class PreOrderSession extends Persistable {
    private String date;
    private String day;
    private Collection<PreOrderTimeSlot> preOrderTimeSlots;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public Collection<PreOrderTimeSlot> getPreOrderTimeSlots() {
        return preOrderTimeSlots;
    }

    public void setPreOrderTimeSlots(Collection<PreOrderTimeSlot> preOrderTimeSlots) {
        this.preOrderTimeSlots = preOrderTimeSlots;
    }
}
