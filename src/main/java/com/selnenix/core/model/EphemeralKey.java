/*
 * Empty class with no fields; it does not extend Persistable.
 */
package com.selnenix.core.model;

public class EphemeralKey {
}
