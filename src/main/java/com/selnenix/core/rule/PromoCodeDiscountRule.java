/*
 * A Persistable promo-code discount rule with the same fields as OrderDiscountRule plus the code
 * string itself. It only stores values: nothing here matches the code, applies the discount,
 * compares the subtotal or checks the expiry date.
 */
package com.selnenix.core.rule;

import com.selnenix.core.model.Persistable;

import java.math.BigDecimal;

public class PromoCodeDiscountRule extends Persistable {
    /**
     * Stored exactly as given; nothing here trims it, changes its case or checks that it is
     * unique.
     */
    private String promoCode;
    private String orderType;
    private String paymentType;
    /**
     * Held as text, so its date format is set by the code that writes and reads it.
     */
    private String expiryDate;
    /**
     * An int whose values are not defined here; it defaults to 0.
     */
    private int chargeMode;
    /**
     * Both BigDecimals start as null, while the int and boolean fields default to 0 and false.
     */
    private BigDecimal discount;
    private BigDecimal subTotal;
    /**
     * The three flags are independent booleans; nothing here stops a rule from being both active
     * and archived.
     */
    private boolean useOnceOnly;
    private boolean active;
    private boolean archive;

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public int getChargeMode() {
        return chargeMode;
    }

    public void setChargeMode(int chargeMode) {
        this.chargeMode = chargeMode;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public boolean isUseOnceOnly() {
        return useOnceOnly;
    }

    public void setUseOnceOnly(boolean useOnceOnly) {
        this.useOnceOnly = useOnceOnly;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }
}
