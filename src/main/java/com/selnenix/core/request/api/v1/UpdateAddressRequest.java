/*
 * Holds one Address, stored and returned as given, with no checks.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Address;

public class UpdateAddressRequest {
	private Address address;

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}
}
