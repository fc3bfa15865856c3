/*
 * Adds no fields to Persistable; instances carry only the inherited id.
 */
package com.selnenix.core.model;

public class BranchIntegrationParam extends Persistable {
}
