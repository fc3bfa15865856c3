/*
 * Holds the address attached to one order as a collection of CustomerOrderAddressField entries,
 * with customerOrderId linking back to the CustomerOrder that holds it as its
 * customerOrderAddress.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class CustomerOrderAddress extends Persistable {
	private Integer customerOrderId;
	private Collection<CustomerOrderAddressField> customerOrderAddressFields;

	public Collection<CustomerOrderAddressField> getCustomerOrderAddressFields() {
		return customerOrderAddressFields;
	}

	public void setCustomerOrderAddressFields(Collection<CustomerOrderAddressField> customerOrderAddressFields) {
		this.customerOrderAddressFields = customerOrderAddressFields;
	}

	public Integer getCustomerOrderId() {
		return customerOrderId;
	}

	public void setCustomerOrderId(Integer customerOrderId) {
		this.customerOrderId = customerOrderId;
	}

	/**
	 * Identity is the inherited id alone: a null id equals nothing, and addresses with matching
	 * fields but different ids are unequal.
	 */
	@Override
	public boolean equals(final Object that) {
		return that instanceof CustomerOrderAddress && getId() != null && getId().equals(((CustomerOrderAddress)that).getId());
	}
	
	@Override
	public int hashCode() {
		return getId() != null ? (this.getClass().hashCode() + getId().hashCode()) : super.hashCode();
	}
}
