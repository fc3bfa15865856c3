/*
 * An empty request type that declares no fields or methods.
 */
package com.selnenix.core.paymentgateway.request;

public class PayPointValidateCardRequest {
}
