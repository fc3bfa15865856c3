/*
 * Adds nothing to Persistable: this class declares no fields or methods of its own.
 */
package com.selnenix.core.model;

public class ZipCode2 extends Persistable {
}
