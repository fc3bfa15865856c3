/*
 * Holds one tax entry recorded against a customer order: the rule and label applied, the rate, the
 * computed amount and a charge mode. It links to its order by the order's numeric id. Identity
 * comes from the inherited id, so equality and hashing only tell saved rows apart.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

/**
 <pre>
 <b>Table: </b> A storage for item tax.
 <b>Help: </b>Relationship between order and tax.
 </pre>
 */
public class CustomerOrderTax extends Persistable {
    
    private String orderType;
    private String taxRule;  
    private String taxLabel;
    private BigDecimal rate;
    private BigDecimal taxAmount;
    private int chargeMode;
    /**
     * The owning order is referenced by its plain Integer id, not as an object, so this entry can
     * be built without the order itself.
     */
    private Integer customerOrderId;   
    
    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getTaxRule() {
        return taxRule;
    }

    public void setTaxRule(String taxRule) {
        this.taxRule = taxRule;
    }

    public String getTaxLabel() {
        return taxLabel;
    }

    public void setTaxLabel(String taxLabel) {
        this.taxLabel = taxLabel;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }
    
    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(int chargeMode) {
        this.chargeMode = chargeMode;
    }
    
    public Integer getCustomerOrderId() {
        return customerOrderId;
    }

    public void setCustomerOrderId(Integer customerOrderId) {
        this.customerOrderId = customerOrderId;
    }
    
    @Override
    public boolean equals(Object other) {
        // Equal only when the other object is this type and both share a non-null id; an instance
        // with no id yet is never equal to another instance.
        return (other instanceof CustomerOrderTax) && getId() != null &&
                getId().equals(((CustomerOrderTax) other).getId());
    }

    @Override
    public int hashCode() {
        // Adds the class hash to the id hash, so objects with matching ids agree with equals;
        // before an id is set it falls back to the inherited hash.
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
