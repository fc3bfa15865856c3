/*
 * Declares no fields or methods, so all its state and behaviour come from Persistable.
 */
package com.selnenix.core.model;

public class BillingProcessorParameter extends Persistable {
}
