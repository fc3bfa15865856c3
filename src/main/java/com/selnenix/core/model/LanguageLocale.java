/*
 * Holds a language string and a country string with a default flag, plus the inherited id.
 */
package com.selnenix.core.model;

public class LanguageLocale extends Persistable {
    private String language;
    private String country;
    /**
     * The accessors are named getIsDefault and setIsDefault, so JavaBeans tools see a property
     * called isDefault, not default; a new instance holds false.
     */
    private boolean isDefault;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
