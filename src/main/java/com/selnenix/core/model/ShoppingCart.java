/*
 * Keeps a mutable collection of OrderItem lines for one cart and edits it in place. Increment,
 * decrement and replace match lines by orderItemId, while add matches by OrderItem.equals and
 * merges quantities on a match. The total is summed from each line's purchase subtotal every time
 * getValue is read. The mutators and the count carry JsonIgnore, so Jackson does not treat them as
 * properties.
 */
package com.selnenix.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedList;

import evnelia.com.evnelia.util.Util;

public class ShoppingCart implements Serializable {

    /**
     * Starts as an empty LinkedList so a new cart has no null items; setItems stores the caller's
     * collection reference itself.
     */
    private Collection<OrderItem> items = new LinkedList<OrderItem>();
    private BigDecimal value;

    public ShoppingCart() {
    }

    public Collection<OrderItem> getItems() {
        return items;
    }

    public void setItems(final Collection<OrderItem> items) {
        this.items = items;
    }

    @JsonIgnore
    public void decrementOrderItem(final String orderItemId) {
        // Decrements the first line with this id; a line at quantity 1 is removed instead of
        // dropping to 0, and an unknown id changes nothing.
        for (final OrderItem item : items) {
            if (item.getOrderItemId().equals(orderItemId)) {
                if (item.getQuantity() == 1) {
                    items.remove(item);
                } else {
                    item.setQuantity(item.getQuantity() - 1);
                }
                // Breaking right after the removal keeps the for-each iterator from stepping on
                // the changed list.
                break;
            }
        }
    }

    @JsonIgnore
    public void incrementOrderItem(final String orderItemId) {
        for (final OrderItem item : items) {
            if (item.getOrderItemId().equals(orderItemId)) {
                item.setQuantity(item.getQuantity() + 1);
                break;
            }
        }
    }

    @JsonIgnore
    public void replaceOrderItem(final OrderItem orderItem) {
        for (final OrderItem item : items) {
            if (item.getOrderItemId().equals(orderItem.getOrderItemId())) {
                // The replacement is appended, so the replaced line moves to the end of the list.
                items.remove(item);
                items.add(orderItem);
                break;
            }
        }
    }

    @JsonIgnore
    public void addOrderItem(final OrderItem orderItem) {
        // On an OrderItem.equals match the incoming quantity is added, e.g. 2 plus 3 gives one
        // line of 5; otherwise the item is appended as a new line.
        boolean orderItemExisted = false;
        for (final OrderItem item : items) {
            if (item.equals(orderItem)) {
                item.setQuantity(item.getQuantity() + orderItem.getQuantity());
                orderItemExisted = true;
                break;
            }
        }
        if (orderItemExisted == false) {
            items.add(orderItem);
        }
    }

    @JsonIgnore
    public void clear() {
        items.clear();
    }

    @JsonIgnore
    public int getItemCount() {
        return items.size();
    }

    @JsonProperty
    public BigDecimal getValue() {
        // Reset to zero on each read, so the total follows the current lines and overwrites
        // anything setValue stored; an empty cart gives 0.
        value = BigDecimal.ZERO;
        for (final OrderItem item : items) {
            value = value.add(item.getPurchaseSubTotal());
        }
        return value;
    }

    @JsonIgnore
    public void setValue(Collection<OrderItem> items) {
        double total = Util.getTotalPrice(items);
        value =BigDecimal.valueOf(total);
    }
    
}
