/*
 * Describes one delivery zone by several alternative location keys (zip code, its two parts, city
 * and area, or a radius), together with the fee and minimum amounts for it. The accessors are
 * plain and do no checks. Which location fields are filled is left to the caller, and any of them
 * may be null.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

public class DeliveryZone extends Persistable {
    private String name;
    private String zipCode;
    /**
     * The zip code may also be stored split into a first and second part; nothing here keeps these
     * parts in step with zipCode.
     */
    private String firstPartZipCode;
    private String secondPartZipCode;
    private String city;
    private String area;
    /**
     * The radius is a nullable Double, and no unit is recorded in this class.
     */
    private Double radius;
    /**
     * deliveryFee, lessThanFreeDeliveryCharge and minimumFreeDelivery are BigDecimal. Compare them
     * with compareTo, because equals treats 2.0 and 2.00 as different.
     */
    private BigDecimal deliveryFee;
    private BigDecimal lessThanFreeDeliveryCharge;
    /**
     * minimumDelivery is a Double while the amounts around it are BigDecimal. Comparing it with a
     * BigDecimal total therefore needs a conversion first, such as
     * BigDecimal.valueOf(minimumDelivery).
     */
    private Double minimumDelivery;
    private BigDecimal minimumFreeDelivery;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getFirstPartZipCode() {
        return firstPartZipCode;
    }

    public void setFirstPartZipCode(String firstPartZipCode) {
        this.firstPartZipCode = firstPartZipCode;
    }

    public String getSecondPartZipCode() {
        return secondPartZipCode;
    }

    public void setSecondPartZipCode(String secondPartZipCode) {
        this.secondPartZipCode = secondPartZipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public BigDecimal getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(BigDecimal deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public BigDecimal getLessThanFreeDeliveryCharge() {
        return lessThanFreeDeliveryCharge;
    }

    public void setLessThanFreeDeliveryCharge(BigDecimal lessThanFreeDeliveryCharge) {
        this.lessThanFreeDeliveryCharge = lessThanFreeDeliveryCharge;
    }

    public Double getMinimumDelivery() {
        return minimumDelivery;
    }

    public void setMinimumDelivery(Double minimumDelivery) {
        this.minimumDelivery = minimumDelivery;
    }

    public BigDecimal getMinimumFreeDelivery() {
        return minimumFreeDelivery;
    }

    public void setMinimumFreeDelivery(BigDecimal minimumFreeDelivery) {
        this.minimumFreeDelivery = minimumFreeDelivery;
    }
}
