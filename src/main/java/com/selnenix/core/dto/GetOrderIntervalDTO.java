/*
 * Pairs an order type string with a collection of services. The collection is kept by reference,
 * so later additions by the caller show through the getter.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.Service;
import java.util.Collection;

public class GetOrderIntervalDTO {
	private String orderType;
	private Collection<Service> services;

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public Collection<Service> getServices() {
		return services;
	}

	public void setServices(Collection<Service> services) {
		this.services = services;
	}
}
