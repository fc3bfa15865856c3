/*
 * Delegates payment-method rules to a remote service: minimum-amount checks, surcharging an order,
 * and filtering payment methods by order type, collection or delivery. Each method either wraps
 * its arguments in a DTO or posts the collection directly, then binds the reply through the
 * injected RestTemplate, which must be set first. None of these rules is evaluated locally.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.ChargeSurchargeDTO;
import com.selnenix.core.dto.CheckMinimumAmountDTO;
import com.selnenix.core.dto.GetPaymentMethodsByOrderTypeDTO;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethod;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class PaymentMethodRuleService {
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	/**
	 * The value and payment method travel together in one DTO, and the remote Boolean verdict is
	 * unboxed into the primitive result.
	 */
	public boolean checkMinimumAmount(BigDecimal value, PaymentMethod paymentMethod) {
		CheckMinimumAmountDTO checkMinimumAmountDTO = new CheckMinimumAmountDTO();
		checkMinimumAmountDTO.setValue(value);
		checkMinimumAmountDTO.setPaymentMethod(paymentMethod);
		return restTemplate.postForObject("https://api.foodplatform.example/rest/paymentmethod-rule/check-min-amount", checkMinimumAmountDTO, Boolean.class);
	}

	/**
	 * Returns the order the remote side sends back as a new instance, so callers must use the
	 * returned order to see any surcharge.
	 */
	public CustomerOrder chargeSurcharge(CustomerOrder customerOrder, PaymentMethod paymentMethod) {
		ChargeSurchargeDTO chargeSurchargeDTO = new ChargeSurchargeDTO();
		chargeSurchargeDTO.setCustomerOrder(customerOrder);
		chargeSurchargeDTO.setPaymentMethod(paymentMethod);
		return restTemplate.postForObject("https://api.foodplatform.example/rest/paymentmethod-rule/charge-surcharge", chargeSurchargeDTO, CustomerOrder.class);
	}

	/**
	 * The reply is read as an array and wrapped by Arrays.asList, so the returned collection is
	 * fixed-size: add and remove throw UnsupportedOperationException.
	 */
	public Collection<PaymentMethod> getPaymentMethodsByOrderType(Collection<PaymentMethod> paymentMethods, String orderType) {
		GetPaymentMethodsByOrderTypeDTO getPaymentMethodsByOrderTypeDTO = new GetPaymentMethodsByOrderTypeDTO();
		getPaymentMethodsByOrderTypeDTO.setPaymentMethods(paymentMethods);
		getPaymentMethodsByOrderTypeDTO.setOrderType(orderType);
		PaymentMethod[] getPaymentMethodsByOrderType = restTemplate.postForObject("https://api.foodplatform.example/rest/paymentmethod-rule/get-paymentmethods-by-ordertype", getPaymentMethodsByOrderTypeDTO, PaymentMethod[].class);
		return Arrays.asList(getPaymentMethodsByOrderType);
	}

	/**
	 * Unlike the order-type filter, the collection and delivery variants post the bare collection
	 * with no DTO. Their results come back in the same fixed-size list form.
	 */
	public Collection<PaymentMethod> getCollectionPaymentMethods(Collection<PaymentMethod> paymentMethods) {
		PaymentMethod[] collectionPaymnetMethods = restTemplate.postForObject("https://api.foodplatform.example/rest/paymentmethod-rule/get-collection-paymentmethods", paymentMethods, PaymentMethod[].class);
		return Arrays.asList(collectionPaymnetMethods);
	}

	public Collection<PaymentMethod> getDeliveryPaymentMethods(Collection<PaymentMethod> paymentMethods) {
		PaymentMethod[] deliveryPaymentMethods = restTemplate.postForObject("https://api.foodplatform.example/rest/paymentmethod-rule/get-delivery-paymentmethods", paymentMethods, PaymentMethod[].class);
		return Arrays.asList(deliveryPaymentMethods);
	}
}
