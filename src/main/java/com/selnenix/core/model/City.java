/*
 * Holds a city string, three numbered name fields and the inherited id, through plain accessors
 * with no checks.
 */
package com.selnenix.core.model;

public class City extends Persistable {
    /**
     * The city field is stored as text, and nothing ties it to the numbered names below.
     */
    private String city;
    private String name1;
    private String name2;
    private String name3;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }
}
