/*
 * Adds no fields to Persistable; only the inherited id is carried.
 */
package com.selnenix.core.model;

public class Country extends Persistable {
}
