/*
 * Holds one address field as a name, a value and a label, all free text, plus the inherited id. A
 * list of these can describe an address without fixed columns.
 */
package com.selnenix.core.model;

public class CustomerOrderAddressField extends Persistable {
    private String fieldName;
    private String fieldValue;
    private String label;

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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
