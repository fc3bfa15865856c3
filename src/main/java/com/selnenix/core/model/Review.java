/*
 * Holds one review: status and comment text, the reviewer's name and the order date as strings,
 * three BigDecimal scores, and the ids of the customer, order, branch and company it belongs to.
 * These parties are nullable Integer ids rather than objects, so a full view needs separate
 * lookups. Nothing checks that the ids agree with each other.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

public class Review extends Persistable {
    private String status;
    private String comment;
    /**
     * The reviewer name is stored text, not read through customerId, so it can differ from the
     * customer's current name.
     */
    private String nameCustomer;
    private String orderDate;
    /**
     * No range or scale is enforced on the three scores. Compare them with compareTo, which treats
     * 4.0 and 4.00 as equal where equals does not.
     */
    private BigDecimal foodQuality;
    private BigDecimal deliveryService;
    private BigDecimal valueForMoney;
    private Integer customerId;
    private Integer customerOrderId;
    private Integer branchId;
    private Integer companyId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getNameCustomer() {
        return nameCustomer;
    }

    public void setNameCustomer(String nameCustomer) {
        this.nameCustomer = nameCustomer;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public BigDecimal getFoodQuality() {
        return foodQuality;
    }

    public void setFoodQuality(BigDecimal foodQuality) {
        this.foodQuality = foodQuality;
    }

    public BigDecimal getDeliveryService() {
        return deliveryService;
    }

    public void setDeliveryService(BigDecimal deliveryService) {
        this.deliveryService = deliveryService;
    }

    public BigDecimal getValueForMoney() {
        return valueForMoney;
    }

    public void setValueForMoney(BigDecimal valueForMoney) {
        this.valueForMoney = valueForMoney;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public Integer getCustomerOrderId() {
        return customerOrderId;
    }

    public void setCustomerOrderId(Integer customerOrderId) {
        this.customerOrderId = customerOrderId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }
}
