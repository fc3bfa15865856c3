/*
 * An empty request type that declares no fields or methods.
 */
package com.selnenix.core.request.api.v1;

public class CreateStripeCustomerKeyRequest {
}
