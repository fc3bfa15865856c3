/*
 * Persistable model of a branch: address and contact strings, five boolean flags, Spreedly and
 * Stripe gateway objects, and collections of related records such as opening times, delivery
 * zones, discount rules, payment methods, services and taxes. Equality and hashing rest only on
 * the inherited id, so two Branch objects with the same id count as one whatever their other
 * fields hold.
 */
package com.selnenix.core.model;

import com.selnenix.core.paymentgateway.Spreedly;
import com.selnenix.core.paymentgateway.Stripe;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.rule.PromoCodeDiscountRule;

import java.util.Collection;

public class Branch extends Persistable {
    private String name;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String country;
    private String postCode;
    private String phone;
    /**
     * Coordinates are stored as strings, not numbers, so callers must parse them before any
     * arithmetic, and nothing here checks their format.
     */
    private String latitude;
    private String longitude;
    /**
     * A time-zone identifier kept as a raw string. It is not resolved to a zone here, so an
     * invalid value surfaces only where a consumer parses it.
     */
    private String timeZone;
    private String locationWebLogoUrl;
    /**
     * A free-form string; this class does not restrict it to any fixed set of values.
     */
    private String orderConfirmationSetting;
    /**
     * Primitive booleans default to false, so a branch built without calling these setters has all
     * five of these flags off.
     */
    private boolean clientSendFax;
    private boolean clientSendSms;
    private boolean clientPhoneNotify;
    private boolean hasPreOrdering;
    private boolean hasReviews;
    /**
     * Gateway objects are held by reference and may both be null; nothing here requires either one
     * to be set.
     */
    private Spreedly spreedly;
    private Stripe stripe;
    /**
     * Every collection field starts null, not empty, until its setter runs, so callers iterating a
     * fresh Branch must guard against null.
     */
    private Collection<CuisineType> cuisineTypes;
    private Collection<DayOpeningTime> dayOpeningTimes;
    private Collection<DateOpeningTime> dateOpeningTimes;
    private Collection<DeliveryZone> deliveryZones;
    private Collection<LocationMetaData> locationMetaDatas;
    private Collection<OrderDiscountRule> orderDiscountRules;
    private Collection<PromoCodeDiscountRule> promoCodeDiscountRules;
    private Collection<PaymentMethod> paymentMethods;
    private Collection<Service> services;
    private Collection<Tax> taxes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getLocationWebLogoUrl() {
        return locationWebLogoUrl;
    }

    public void setLocationWebLogoUrl(String locationWebLogoUrl) {
        this.locationWebLogoUrl = locationWebLogoUrl;
    }

    public String getOrderConfirmationSetting() {
        return orderConfirmationSetting;
    }

    public void setOrderConfirmationSetting(String orderConfirmationSetting) {
        this.orderConfirmationSetting = orderConfirmationSetting;
    }

    public boolean getClientSendFax() {
        return clientSendFax;
    }

    public void setClientSendFax(boolean clientSendFax) {
        this.clientSendFax = clientSendFax;
    }

    public boolean getClientSendSms() {
        return clientSendSms;
    }

    public void setClientSendSms(boolean clientSendSms) {
        this.clientSendSms = clientSendSms;
    }

    public boolean getClientPhoneNotify() {
        return clientPhoneNotify;
    }

    public void setClientPhoneNotify(boolean clientPhoneNotify) {
        this.clientPhoneNotify = clientPhoneNotify;
    }

    public boolean getHasPreOrdering() {
        return hasPreOrdering;
    }

    public void setHasPreOrdering(boolean hasPreOrdering) {
        this.hasPreOrdering = hasPreOrdering;
    }

    public boolean getHasReviews() {
        return hasReviews;
    }

    public void setHasReviews(boolean hasReviews) {
        this.hasReviews = hasReviews;
    }

    public Spreedly getSpreedly() {
        return spreedly;
    }

    public void setSpreedly(Spreedly spreedly) {
        this.spreedly = spreedly;
    }

    public Stripe getStripe() {
        return stripe;
    }

    public void setStripe(Stripe stripe) {
        this.stripe = stripe;
    }

    /**
     * Collection getters return the stored collection itself, so a caller that adds or removes
     * elements changes this branch's state directly.
     */
    public Collection<CuisineType> getCuisineTypes() {
        return cuisineTypes;
    }

    public void setCuisineTypes(Collection<CuisineType> cuisineTypes) {
        this.cuisineTypes = cuisineTypes;
    }

    public Collection<DayOpeningTime> getDayOpeningTimes() {
        return dayOpeningTimes;
    }

    public void setDayOpeningTimes(Collection<DayOpeningTime> dayOpeningTimes) {
        this.dayOpeningTimes = dayOpeningTimes;
    }

    public Collection<DateOpeningTime> getDateOpeningTimes() {
        return dateOpeningTimes;
    }

    public void setDateOpeningTimes(Collection<DateOpeningTime> dateOpeningTimes) {
        this.dateOpeningTimes = dateOpeningTimes;
    }

    public Collection<DeliveryZone> getDeliveryZones() {
        return deliveryZones;
    }

    public void setDeliveryZones(Collection<DeliveryZone> deliveryZones) {
        this.deliveryZones = deliveryZones;
    }

    public Collection<LocationMetaData> getLocationMetaDatas() {
        return locationMetaDatas;
    }

    public void setLocationMetaDatas(Collection<LocationMetaData> locationMetaDatas) {
        this.locationMetaDatas = locationMetaDatas;
    }

    public Collection<OrderDiscountRule> getOrderDiscountRules() {
        return orderDiscountRules;
    }

    public void setOrderDiscountRules(Collection<OrderDiscountRule> orderDiscountRules) {
        this.orderDiscountRules = orderDiscountRules;
    }

    public Collection<PromoCodeDiscountRule> getPromoCodeDiscountRules() {
        return promoCodeDiscountRules;
    }

    public void setPromoCodeDiscountRules(Collection<PromoCodeDiscountRule> promoCodeDiscountRules) {
        this.promoCodeDiscountRules = promoCodeDiscountRules;
    }

    public Collection<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(Collection<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public Collection<Service> getServices() {
        return services;
    }

    public void setServices(Collection<Service> services) {
        this.services = services;
    }

    public Collection<Tax> getTaxes() {
        return taxes;
    }

    public void setTaxes(Collection<Tax> taxes) {
        this.taxes = taxes;
    }

    /**
     * Equal only when the other object is a Branch, this branch's id is non-null and the two ids
     * are equal. With a null id the result is false for any argument, so branches without an id
     * never match. For example, two instances with id 7 and different names are equal.
     */
    @Override
    public boolean equals(Object other) {
        // The null check on getId() comes first, so the equals call on the id never runs against
        // null.
        return (other instanceof Branch) && getId() != null &&
                getId().equals(((Branch) other).getId());
    }

    /**
     * Combines the class hash with the id hash once an id exists, and otherwise falls back to
     * Persistable's hashCode. The hash therefore changes when an id is first assigned, so put
     * branches in hash-based sets or use them as map keys only after that. Matching ids give
     * matching hashes, as equals requires.
     */
    @Override
    public int hashCode() {
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
