/*
 * Persistable name-value pair of strings for one address field. Both start null and are stored
 * exactly as passed.
 */
package com.selnenix.core.model;

public class AddressField extends Persistable {
    private String fieldName;
    private String fieldValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
