/*
 * Holds one customer order as placed and processed: customer details stored on the order, order
 * type and timing, payment gateway data, several independent status strings, notification flags,
 * money amounts, an order address, line items, taxes and a review. Links to the customer and
 * branch are Integer ids, while the address, items, taxes and review are held as objects. No
 * amount is computed here; subTotal, charges, discounts, credit and amount are each set
 * separately. The orderItems collection is the Jackson managed side of a parent/child link, and
 * identity for equals and hashCode is the inherited id alone.
 */
package com.selnenix.core.model;

import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.math.BigDecimal;
import java.util.Collection;

public class CustomerOrder extends Persistable {
	
	/**
	 * Date and time are kept as strings, so their format is whatever the caller writes; nothing
	 * here parses or validates them.
	 */
	private String orderDate;
	private String orderTime;
	private String customerType;
	/**
	 * Phone and names are stored on the order itself, in addition to the customerId link.
	 */
	private String customerPhone;
	private String customerFirstName;
	private String customerLastName;
	private String orderType;
	/**
	 * The order, credit, billing, confirmation and printing statuses are plain strings updated
	 * independently; no transitions between values are enforced here.
	 */
	private String orderStatus;
	private String paymentGateway;
	private String paymentGatewayReference;
	private String transId;
	private String ipAddress;
	private String sitePreference;
	private String specialInstructions;
	private String creditStatus;
	private String billingStatus;
	private String promoCode;
	/**
	 * Money values are BigDecimal, which keeps decimal amounts exact; each is null until set.
	 */
	private BigDecimal promoCodeDiscount;
	private String orderConfirmationStatus;
	private String orderConfirmationStatusMessage;
	private String paymentType;
	private String printingStatus;
	private Integer customerId;
	private Integer branchId;
	/**
	 * Primitive booleans default to false, so a new order is not pre-ordered, not marked first and
	 * requests no phone, fax or SMS notice.
	 */
	private boolean preOrdered;
	private boolean firstCustomerOrder;
	private boolean phoneNotify;
	private boolean sendFax;
	private boolean sendSms;
	private BigDecimal deliveryCharge;
	private BigDecimal surCharge;
	private BigDecimal amount;
	private BigDecimal subTotal;
	private BigDecimal orderDiscount;
	private BigDecimal orderCredit;
	private CustomerOrderAddress customerOrderAddress;
	@JsonManagedReference
	private Collection<OrderItem> orderItems;
	private Collection<CustomerOrderTax> customerOrderTaxes;
	private Review review;
	
	public String getCustomerType() {
		return customerType;
	}

	public void setCustomerType(String customerType) {
		this.customerType = customerType;
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(String orderDate) {
		this.orderDate = orderDate;
	}

	public String getSpecialInstructions() {
		return specialInstructions;
	}

	public void setSpecialInstructions(String specialInstructions) {
		this.specialInstructions = specialInstructions;
	}

	public String getCustomerPhone() {
		return customerPhone;
	}

	public void setCustomerPhone(String customerPhone) {
		this.customerPhone = customerPhone;
	}

	public String getCustomerFirstName() {
		return customerFirstName;
	}

	public void setCustomerFirstName(String customerFirstName) {
		this.customerFirstName = customerFirstName;
	}

	public String getCustomerLastName() {
		return customerLastName;
	}

	public void setCustomerLastName(String customerLastName) {
		this.customerLastName = customerLastName;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}
	
	public String getBillingStatus() {
		return billingStatus;
	}

	public void setBillingStatus(String billingStatus) {
		this.billingStatus = billingStatus;
	}

	public String getPrintingStatus() {
		return printingStatus;
	}

	public void setPrintingStatus(String printingStatus) {
		this.printingStatus = printingStatus;
	}

	public String getCreditStatus() {
		return creditStatus;
	}

	public void setCreditStatus(String creditStatus) {
		this.creditStatus = creditStatus;
	}

	/**
	 * Boolean getters named get instead of is still map to the phoneNotify, sendFax and sendSms
	 * bean properties.
	 */
	public boolean getPhoneNotify() {
		return phoneNotify;
	}

	public void setPhoneNotify(boolean phoneNotify) {
		this.phoneNotify = phoneNotify;
	}

	public boolean getSendFax() {
		return sendFax;
	}

	public void setSendFax(boolean sendFax) {
		this.sendFax = sendFax;
	}

	public boolean getSendSms() {
		return sendSms;
	}

	public void setSendSms(boolean sendSms) {
		this.sendSms = sendSms;
	}

	public boolean isPreOrdered() {
		return preOrdered;
	}

	public void setPreOrdered(boolean preOrdered) {
		this.preOrdered = preOrdered;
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

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}
	
	public String getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public String getSitePreference() {
		return sitePreference;
	}

	public void setSitePreference(String sitePreference) {
		this.sitePreference = sitePreference;
	}

	public String getPaymentGateway() {
		return paymentGateway;
	}

	public void setPaymentGateway(String paymentGateway) {
		this.paymentGateway = paymentGateway;
	}

	public String getPaymentGatewayReference() {
		return paymentGatewayReference;
	}

	public void setPaymentGatewayReference(String paymentGatewayReference) {
		this.paymentGatewayReference = paymentGatewayReference;
	}

	public String getOrderConfirmationStatus() {
		return orderConfirmationStatus;
	}

	public void setOrderConfirmationStatus(String orderConfirmationStatus) {
		this.orderConfirmationStatus = orderConfirmationStatus;
	}

	public String getOrderConfirmationStatusMessage() {
		return orderConfirmationStatusMessage;
	}

	public void setOrderConfirmationStatusMessage(
			String orderConfirmationStatusMessage) {
		this.orderConfirmationStatusMessage = orderConfirmationStatusMessage;
	}

	public BigDecimal getDeliveryCharge() {
		return deliveryCharge;
	}

	public void setDeliveryCharge(BigDecimal deliveryCharge) {
		this.deliveryCharge = deliveryCharge;
	}

	public BigDecimal getSurCharge() {
		return surCharge;
	}

	public void setSurCharge(BigDecimal surCharge) {
		this.surCharge = surCharge;
	}

	/**
	 * The total is stored, not derived from subTotal, charges, discounts and credit; keeping them
	 * consistent is up to the caller.
	 */
	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(BigDecimal subTotal) {
		this.subTotal = subTotal;
	}

	public BigDecimal getOrderDiscount() {
		return orderDiscount;
	}

	public void setOrderDiscount(BigDecimal orderDiscount) {
		this.orderDiscount = orderDiscount;
	}

	public BigDecimal getPromoCodeDiscount() {
		return promoCodeDiscount;
	}

	public void setPromoCodeDiscount(BigDecimal promoCodeDiscount) {
		this.promoCodeDiscount = promoCodeDiscount;
	}

	public BigDecimal getOrderCredit() {
		return orderCredit;
	}

	public void setOrderCredit(BigDecimal orderCredit) {
		this.orderCredit = orderCredit;
	}

	public Review getReview() {
		return review;
	}

	public void setReview(Review review) {
		this.review = review;
	}

	/**
	 * The address object carries its own customerOrderId pointing back to this order; setting one
	 * side does not update the other.
	 */
	public CustomerOrderAddress getCustomerOrderAddress() {
		return customerOrderAddress;
	}

	public void setCustomerOrderAddress(CustomerOrderAddress customerOrderAddress) {
		this.customerOrderAddress = customerOrderAddress;
	}
	
	public Collection<CustomerOrderTax> getCustomerOrderTaxes() {
		return customerOrderTaxes;
	}

	public void setCustomerOrderTaxes(Collection<CustomerOrderTax> customerOrderTaxes) {
		this.customerOrderTaxes = customerOrderTaxes;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public boolean isFirstCustomerOrder() {
		return firstCustomerOrder;
	}

	public void setFirstCustomerOrder(boolean firstCustomerOrder) {
		this.firstCustomerOrder = firstCustomerOrder;
	}

	/**
	 * Null, or text that trim() reduces to empty, gives false: "  " becomes "" (length 0, false),
	 * while " no onions " trims to "no onions" (length 9, true).
	 */
	public boolean hasSpecialInstructions() {
		return specialInstructions!=null && specialInstructions.trim().length()!=0;
	}

	public Collection<OrderItem> getOrderItems() {
		return orderItems;
	}

	public void setOrderItems(Collection<OrderItem> orderItems) {
		this.orderItems = orderItems;
	}
	
	/**
	 * Equality uses only the inherited id; orders without an id equal nothing, themselves
	 * included, and other fields such as amount are ignored.
	 */
	@Override
	public boolean equals(final Object that) {
		return that instanceof CustomerOrder && getId() != null && getId().equals(((CustomerOrder)that).getId());
	}
	
	/**
	 * Class hash plus id hash when an id exists and Persistable's hashCode otherwise, so assigning
	 * an id moves an order already stored in a hash set to a different bucket.
	 */
	@Override
	public int hashCode() {
		return getId() != null ? (this.getClass().hashCode() + getId().hashCode()) : super.hashCode();
	}

}
