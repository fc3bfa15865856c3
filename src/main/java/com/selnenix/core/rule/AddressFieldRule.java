/*
 * A Persistable rule for one address field: its name and whether it is displayed.
 * AddressFormDialog matches these names ignoring case and handles "city" and "area" apart.
 */
package com.selnenix.core.rule;

import com.selnenix.core.model.Persistable;

public class AddressFieldRule extends Persistable {
    private String fieldName;
    private boolean display;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }
}
