/*
 * Gathers the inputs of one PayPal charge in a mutable bean: amount and currency, payment method
 * nonce and device data, order, customer, payment method and branch identifiers, plus date and
 * time zone. Accessors only store and return values, with no validation or conversion, so callers
 * must check required fields themselves.
 */
package com.selnenix.core.paymentgateway.request.paypal;

import java.math.BigDecimal;

public class PayPalChargeRequest {
	private String idempotencyKey;
	/**
	 * BigDecimal keeps the amount as an exact decimal, so a value such as 10.10 is not rounded the
	 * way a double would be.
	 */
	private BigDecimal amount;
	private String paymentMethodNonce;
	private String deviceData;
	private String customerOrderID;
	private String currency;
	/**
	 * Date and time zone stay raw strings; nothing here parses them, so their format is whatever
	 * the caller supplies.
	 */
	private String date;
	private String timeZone;
	private Integer customerID;
	private Integer paymentMethodID;
	private Integer branchID;
	
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public String getPaymentMethodNonce() {
		return paymentMethodNonce;
	}
	public void setPaymentMethodNonce(String paymentMethodNonce) {
		this.paymentMethodNonce = paymentMethodNonce;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getIdempotencyKey() {
		return idempotencyKey;
	}
	public void setIdempotencyKey(String idempotencyKey) {
		this.idempotencyKey = idempotencyKey;
	}
	
	public String getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	
	public String getDeviceData() {
		return deviceData;
	}
	public void setDeviceData(String deviceData) {
		this.deviceData = deviceData;
	}
	
	public String getCustomerOrderID() {
		return customerOrderID;
	}
	public void setCustomerOrderID(String customerOrderID) {
		this.customerOrderID = customerOrderID;
	}
	public Integer getCustomerID() {
		return customerID;
	}
	public void setCustomerID(Integer customerID) {
		this.customerID = customerID;
	}
	public Integer getPaymentMethodID() {
		return paymentMethodID;
	}
	public void setPaymentMethodID(Integer paymentMethodID) {
		this.paymentMethodID = paymentMethodID;
	}
	public Integer getBranchID() {
		return branchID;
	}
	public void setBranchID(Integer branchID) {
		this.branchID = branchID;
	}

}
