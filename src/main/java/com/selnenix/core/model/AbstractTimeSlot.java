/*
 * Abstract persistable base holding a start time and a closing time as separate hour and minute
 * ints.
 */
package com.selnenix.core.model;

public abstract class AbstractTimeSlot extends Persistable {
    /**
     * Primitive ints default to 0, so an unset slot reads as 0:00 to 0:00. Setters accept any int,
     * such as 25 or -1, without checks.
     */
    private int startHour;
    private int startMinute;
    private int closingHour;
    private int closingMinute;

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getClosingHour() {
        return closingHour;
    }

    public void setClosingHour(int closingHour) {
        this.closingHour = closingHour;
    }

    public int getClosingMinute() {
        return closingMinute;
    }

    public void setClosingMinute(int closingMinute) {
        this.closingMinute = closingMinute;
    }
}
