/*
 * Holds one named parameter and its value as strings, with the inherited id. A set of these
 * records can carry free-form settings without new columns.
 */
package com.selnenix.core.model;

public class LocationMetaData extends Persistable {
    private String paramName;
    private String paramValue;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
