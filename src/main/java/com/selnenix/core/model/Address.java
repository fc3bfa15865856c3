/*
 * Represents a stored customer address as a collection of AddressField entries with default and
 * archive flags, linked to its customer by an Integer id. Identity comes from the id inherited
 * from Persistable.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class Address extends Persistable {
	
	private Collection<AddressField> addressFields;
	private boolean isDefault;
	private boolean archive;
	private Integer customerId;
	
	public Collection<AddressField> getAddressFields() {
		return addressFields;
	}

	public void setAddressFields(Collection<AddressField> addressFields) {
		this.addressFields = addressFields;
	}

	/**
	 * Named getIsDefault, so bean introspection sees a property called isDefault.
	 */
	public boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	/**
	 * A null id makes the result false, even when the object is compared with itself.
	 */
	@Override
	public boolean equals(final Object that) {
		return that instanceof Address && getId() != null && getId().equals(((Address)that).getId());
	}
	
	@Override
	public int hashCode() {
		return getId() != null ? (this.getClass().hashCode() + getId().hashCode()) : super.hashCode();
	}

}
