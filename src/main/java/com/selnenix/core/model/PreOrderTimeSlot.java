/*
 * A pre-order window belonging to a pre-order session. It holds start and end times, an expiry
 * time, a text label for the slot, an order count and a rush-time flag. Equality and hashing
 * follow the inherited id.
 */
package com.selnenix.core.model;

/**
 <pre>
 <b>Table: </b> stores the amount of preorder available for the time period.
 </pre>
 */
public class PreOrderTimeSlot extends Persistable {

    private TigerTime timeSlotStart;
    private TigerTime timeSlotEnd;
    /**
     * Kept apart from the start and end times; nothing in this class relates the three.
     */
    private TigerTime expire;
    /**
     * Text form of the slot, stored alongside the start and end values rather than derived from
     * them.
     */
    private String timeSlot;
    /**
     * Integer rather than int, so an unset count reads null instead of 0.
     */
    private Integer orders;
    /**
     * Primitive flag, so it reads false until set.
     */
    private boolean rushTime;

    //Foreign Key
    private Integer preOrderSessionId;

    public TigerTime getTimeSlotStart() {
        return timeSlotStart;
    }

    public void setTimeSlotStart(TigerTime timeSlotStart) {
        this.timeSlotStart = timeSlotStart;
    }

    public TigerTime getTimeSlotEnd() {
        return timeSlotEnd;
    }

    public void setTimeSlotEnd(TigerTime timeSlotEnd) {
        this.timeSlotEnd = timeSlotEnd;
    }

    public TigerTime getExpire() {
        return expire;
    }

    public void setExpire(TigerTime expire) {
        this.expire = expire;
    }

    public String getTimeSlot() {
        return timeSlot;
    }

    public void setTimeSlot(String timeSlot) {
        this.timeSlot = timeSlot;
    }

    public Integer getOrders() {
        return orders;
    }

    public void setOrders(Integer orders) {
        this.orders = orders;
    }

    public boolean getRushTime() {
        return rushTime;
    }

    public void setRushTime(boolean rushTime) {
        this.rushTime = rushTime;
    }

    public Integer getPreOrderSessionId() {
        return preOrderSessionId;
    }

    public void setPreOrderSessionId(Integer preOrderSessionId) {
        this.preOrderSessionId = preOrderSessionId;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof PreOrderTimeSlot) && getId() != null &&
                getId().equals(((PreOrderTimeSlot) other).getId());
    }

    @Override
    public int hashCode() {
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
