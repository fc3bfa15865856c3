/*
 * One line of a customer order: a product, its quantity, who it is for, instructions and the
 * chosen options. getPurchaseSubTotal rebuilds the subtotal on every read from the product price
 * and each OrderItemOption's subtotal, so the product and option list must be set first. Equality
 * compares content rather than the id, so two unsaved lines for the same configured product count
 * as equal.
 */
package com.selnenix.core.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.Collection;

/**
 <pre>
 <b>Table: </b> Stores item order detail and its as sub-item which belongs to specific
 customer order.
 </pre>
 */
public class OrderItem extends Persistable {

    private String orderItemId;
    private String forWho;
    private String instructions;
    private int quantity;
    /**
     * Holds the result of the last getPurchaseSubTotal call; a value stored through the setter is
     * replaced on the next read.
     */
    private BigDecimal purchaseSubTotal;

    private Product product;

    /**
     * Marks the back side of the order-to-items link, so Jackson leaves the order out when
     * serialising an item and avoids a cycle.
     */
    @JsonBackReference
    private CustomerOrder customerOrder;

    private Collection<OrderItemOption> orderItemOptions;

    @ApiModelProperty(value = "item id unique value")
    public String getOrderItemId() {
        return orderItemId;
    }

    public void setOrderItemId(String orderItemId) {
        this.orderItemId = orderItemId;
    }

    @ApiModelProperty(value = "for who value")
    public String getForWho() {
        return forWho;
    }

    public void setForWho(String forWho) {
        this.forWho = forWho;
    }
    
    @ApiModelProperty(value = "instructions of item")
    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }
    
    @ApiModelProperty(value = "quantity of item")
    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    @ApiModelProperty(value = "purchase subtotal value")
    public BigDecimal getPurchaseSubTotal() {
        // Example: price 5.00 and options with subtotals 1.00 and 0.50 at quantity 2 give (5.00 +
        // 1.00 + 0.50) × 2 = 13.00; quantity 0 gives 0.
        purchaseSubTotal = getProduct().getPrice();
        for (OrderItemOption orderItemOption: getOrderItemOptions()) {
            purchaseSubTotal = purchaseSubTotal.add(orderItemOption.getPurchaseSubTotal());
        }
        // Item quantity multiplies the product and option totals together, on top of each option's
        // own quantity.
        purchaseSubTotal = purchaseSubTotal.multiply(new BigDecimal(getQuantity()));
        return purchaseSubTotal;
    }

    public void setPurchaseSubTotal(BigDecimal purchaseSubTotal) {
        this.purchaseSubTotal = purchaseSubTotal;
    }

    @ApiModelProperty(value = "product")
    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    @ApiModelProperty(value = "customer order to which order item belongs to")
    public CustomerOrder getCustomerOrder() {
        return customerOrder;
    }

    public void setCustomerOrder(CustomerOrder customerOrder) {
        this.customerOrder = customerOrder;
    }

    @ApiModelProperty(value = "item options")
    public Collection<OrderItemOption> getOrderItemOptions() {
        return orderItemOptions;
    }
    
    public void setOrderItemOptions(Collection<OrderItemOption> orderItemOptions) {
        this.orderItemOptions = orderItemOptions;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof OrderItem)) {
            return false;
        }

        OrderItem otherItem = (OrderItem) other;

        if (!otherItem.getProduct().equals(getProduct())) {
            return false;
        }

        // forWho and instructions are checked only when the other item has a value; a null there
        // matches anything on this side.
        if (otherItem.getForWho() != null &&
                !otherItem.getForWho().equals(getForWho())) {
            return false;

        }

        if (otherItem.getInstructions() != null &&
                !otherItem.getInstructions().equals(getInstructions())) {
            return false;
        }

        // Mutual containsAll compares the options as sets, so their order is ignored.
        return (otherItem.getOrderItemOptions().containsAll(getOrderItemOptions()) &&
                getOrderItemOptions().containsAll(otherItem.getOrderItemOptions()));
    }
    
    /**
     * Items with the same product share a bucket even when their options differ; equals then tells
     * them apart.
     */
    @Override
    public int hashCode() {
         // Hashes on the product only, since equals compares content and not the id.
         return (getProduct() != null ?
                getProduct().hashCode() :
                0);
    }
}
