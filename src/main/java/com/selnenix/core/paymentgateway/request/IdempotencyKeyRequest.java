/*
 * Holds an idempotency key with its time zone, charge ID and customer ID as a mutable bean that is
 * set and read through its accessors with no checks; the Integer customer ID may stay null.
 */
package com.selnenix.core.paymentgateway.request;

public class IdempotencyKeyRequest {
	private String idempotencyKey;
	private String timeZone;
	private String chargeID;
	private Integer customerID;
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
	public String getChargeID() {
		return chargeID;
	}
	public void setChargeID(String chargeID) {
		this.chargeID = chargeID;
	}
	public Integer getCustomerID() {
		return customerID;
	}
	public void setCustomerID(Integer customerID) {
		this.customerID = customerID;
	}
}
