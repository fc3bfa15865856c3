/*
 * One option chosen on an order item, with its quantity, the option group and option it was chosen
 * under, and the owning item's id. Its subtotal is the option price times the quantity, and it
 * feeds OrderItem.getPurchaseSubTotal. Equality compares option, parent group and quantity rather
 * than the id, so matching choices on different items compare equal.
 */
package com.selnenix.core.model;

import com.wordnik.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

public class OrderItemOption extends Persistable {

    private int quantity;
    /**
     * Holds the last computed subtotal; a value set through the setter is overwritten by the next
     * getPurchaseSubTotal.
     */
    private BigDecimal purchaseSubTotal;

    private Option option;

    private OptionGroup parentOptionGroup;
    private Option parentOption;

    private Integer orderItemId;

    @ApiModelProperty(value = "value of quantity")
    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @ApiModelProperty(value = "purchase subtotal value")
    public BigDecimal getPurchaseSubTotal() {
        // Example: option price 0.50 and quantity 3 give 1.50; quantity 0 gives 0.
        purchaseSubTotal = option.getPrice();
        purchaseSubTotal = purchaseSubTotal.multiply(new BigDecimal(getQuantity()));
        return purchaseSubTotal;
    }

    public void setPurchaseSubTotal(BigDecimal purchaseSubTotal) {
        this.purchaseSubTotal = purchaseSubTotal;
    }

    @ApiModelProperty(value = "option")
    public Option getOption() {
        return option;
    }
    
    public void setOption(Option option) {
        this.option = option;
    }

    @ApiModelProperty(value = "parent option group")
    public OptionGroup getParentOptionGroup() {
        return parentOptionGroup;
    }

    public void setParentOptionGroup(OptionGroup parentOptionGroup) {
        this.parentOptionGroup = parentOptionGroup;
    }

    @ApiModelProperty(value = "parent option")
    public Option getParentOption() {
        return parentOption;
    }

    public void setParentOption(Option parentOption) {
        this.parentOption = parentOption;
    }

    @ApiModelProperty(value = "item id value")
    public Integer getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(Integer orderItemId) {
        this.orderItemId = orderItemId;
    }


    @Override
    public boolean equals(Object other) {
        if (!(other instanceof OrderItemOption)) {
            return false;
        }

        OrderItemOption otherOption = (OrderItemOption) other;

        if (!getOption().equals(otherOption.getOption()))  {
            return false;
        }

        // The parent group is part of the comparison, so the same option picked under two groups
        // counts as two distinct choices.
        if (!getParentOptionGroup().equals(otherOption.getParentOptionGroup())) {
            return false;
        }

        // Quantity must match as well, so two of an option differs from one.
        return getQuantity() == otherOption.getQuantity();
    }
}
