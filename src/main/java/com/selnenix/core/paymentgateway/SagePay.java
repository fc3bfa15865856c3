/*
 * Collects one branch's settings for a payment gateway: env, vendor name, currency, default
 * transaction type, siteFqdn, partner id, email options, an account type and several switches.
 * Some switches are booleans and others ints, so applyAvsCv2, apply3dSecure, allowGiftAid and
 * sendEmail are read as numbers, 0 when unset, while the Strings are null when unset. Equality and
 * hashing use only the id from Persistable.
 */
package com.selnenix.core.paymentgateway;

import com.selnenix.core.model.Persistable;

public class SagePay extends Persistable {

	/**
	 * Primitive, so a record built without a branch reads branch 0.
	 */
	private int branchId;

	private String env;

	private String vendorName;

	private String currency;

	private String defaultTransactionType;

	private String siteFqdn;

	private String partnerId;

	/**
	 * Booleans default to false, so debug error display and client validation are off until set.
	 */
	private boolean displayDebugErrors;

	/**
	 * Held as an int, not a boolean; this class puts no range on it, so any value stored comes
	 * back unchanged.
	 */
	private int applyAvsCv2;

	private int apply3dSecure;

	private int allowGiftAid;

	private String encryptionPassword;

	/**
	 * An int like the other numeric switches; vendorEmail and emailMessage are separate strings
	 * read alongside it.
	 */
	private int sendEmail;

	private String vendorEmail;

	private String emailMessage;

	private String accountType;
	
	private boolean enableClientValidation;

	public int getBranchId() {
		return branchId;
	}

	public void setBranchId(int branchId) {
		this.branchId = branchId;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getDefaultTransactionType() {
		return defaultTransactionType;
	}

	public void setDefaultTransactionType(String defaultTransactionType) {
		this.defaultTransactionType = defaultTransactionType;
	}

	public String getSiteFqdn() {
		return siteFqdn;
	}

	public void setSiteFqdn(String siteFqdn) {
		this.siteFqdn = siteFqdn;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public boolean isDisplayDebugErrors() {
		return displayDebugErrors;
	}

	public void setDisplayDebugErrors(boolean displayDebugErrors) {
		this.displayDebugErrors = displayDebugErrors;
	}

	public int getApplyAvsCv2() {
		return applyAvsCv2;
	}

	public void setApplyAvsCv2(int applyAvsCv2) {
		this.applyAvsCv2 = applyAvsCv2;
	}

	public int getApply3dSecure() {
		return apply3dSecure;
	}

	public void setApply3dSecure(int apply3dSecure) {
		this.apply3dSecure = apply3dSecure;
	}

	public int getAllowGiftAid() {
		return allowGiftAid;
	}

	public void setAllowGiftAid(int allowGiftAid) {
		this.allowGiftAid = allowGiftAid;
	}

	public String getEncryptionPassword() {
		return encryptionPassword;
	}

	public void setEncryptionPassword(String encryptionPassword) {
		this.encryptionPassword = encryptionPassword;
	}

	public int getSendEmail() {
		return sendEmail;
	}

	public void setSendEmail(int sendEmail) {
		this.sendEmail = sendEmail;
	}

	public String getVendorEmail() {
		return vendorEmail;
	}

	public void setVendorEmail(String vendorEmail) {
		this.vendorEmail = vendorEmail;
	}

	public String getEmailMessage() {
		return emailMessage;
	}

	public void setEmailMessage(String emailMessage) {
		this.emailMessage = emailMessage;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}	
	
	public boolean isEnableClientValidation() {
		return enableClientValidation;
	}

	public void setEnableClientValidation(boolean enableClientValidation) {
		this.enableClientValidation = enableClientValidation;
	}	
	
	@Override
	public boolean equals(Object o) {
		// A SagePay without an id equals no other object, itself included.
		return (o instanceof SagePay) && (getId() != null) && getId().equals(((SagePay) o).getId());
	}

	@Override
	public int hashCode() {
		if (getId() != null)
			return getClass().hashCode() + getId().hashCode();
		return super.hashCode();
	}

}
