package com.selnenix.core.model;

import java.math.BigDecimal;

/**
 * Describes one tax: label, rule and order type as strings, an int charge mode and a BigDecimal
 * rate, plus the inherited id.
 */
public class Tax extends Persistable {
    private String taxLabel;
    /**
     * taxRule is a String, not the TaxRule enum, so it must be converted first. For example,
     * TaxRule.valueOf("APPLY_ON_FOOD") gives the constant, and it throws on any unknown or null
     * name.
     */
    private String taxRule;
    private String orderType;
    private int chargeMode;
    private BigDecimal rate;

    public String getTaxLabel() {
        return taxLabel;
    }

    public void setTaxLabel(String taxLabel) {
        this.taxLabel = taxLabel;
    }

    public String getTaxRule() {
        return taxRule;
    }

    public void setTaxRule(String taxRule) {
        this.taxRule = taxRule;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(int chargeMode) {
        this.chargeMode = chargeMode;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }
}
