package com.selnenix.core.model;

/**
 * Adds no fields to Persistable; only the inherited id is carried.
 */
public class Role extends Persistable {
}
