/*
 * Holds one customer's profile: names, contact details, login strings, type, registration date,
 * language, country, owning company and branch ids, three opt-in flags, and collections of
 * addresses and OneSignalCredentials. Each accessor reads or writes one field directly, with no
 * checks, conversion or copying. The boolean flags are primitives and start false, while the
 * Integer ids start null. Callers can therefore tell an unset company or branch from a set one,
 * but cannot tell an unset flag from an explicit false.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class Customer extends Persistable {
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Password and salt are separate strings kept exactly as set; no hashing or comparison happens
     * in this class.
     */
    private String password;
    private String salt;
    private String phone;
    private String ipAddress;
    private String customerType;
    /**
     * The registration date is plain text, so its format is whatever the caller writes; nothing
     * parses or orders it here.
     */
    private String registrationDate;
    private String language;
    private String country;
    /**
     * Company and branch are held as bare ids rather than objects, so getting the company or
     * branch itself needs a separate lookup.
     */
    private Integer companyId;
    private Integer branchId;
    private boolean promotionEmail;
    private boolean promotionSms;
    private boolean receivePushNotification;
    /**
     * The addresses collection is stored by reference and stays null until set.
     */
    private Collection<Address> addresses;
    /**
     * Each OneSignalCredentials has its own customerID field; nothing here keeps that id in step
     * with this customer's id.
     */
    private Collection<OneSignalCredentials> oneSignalCredentials;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getCustomerType() {
        return customerType;
    }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public boolean getPromotionEmail() {
        return promotionEmail;
    }

    public void setPromotionEmail(boolean promotionEmail) {
        this.promotionEmail = promotionEmail;
    }

    public boolean getPromotionSms() {
        return promotionSms;
    }

    public void setPromotionSms(boolean promotionSms) {
        this.promotionSms = promotionSms;
    }

    public boolean getReceivePushNotification() {
        return receivePushNotification;
    }

    public void setReceivePushNotification(boolean receivePushNotification) {
        this.receivePushNotification = receivePushNotification;
    }

    public Collection<Address> getAddresses() {
        return addresses;
    }

    public void setAddresses(Collection<Address> addresses) {
        this.addresses = addresses;
    }

    public Collection<OneSignalCredentials> getOneSignalCredentials() {
        return oneSignalCredentials;
    }

    public void setOneSignalCredentials(Collection<OneSignalCredentials> oneSignalCredentials) {
        this.oneSignalCredentials = oneSignalCredentials;
    }
}
