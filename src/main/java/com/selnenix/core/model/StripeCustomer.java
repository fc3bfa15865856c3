package com.selnenix.core.model;

/**
 * Empty class with no fields; it does not extend Persistable.
 */
public class StripeCustomer {
}
