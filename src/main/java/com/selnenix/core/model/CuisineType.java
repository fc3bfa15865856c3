/*
 * Holds a named, numbered entry with a selected flag. Because number and selected are primitives,
 * a new instance starts with 0 and false rather than null.
 */
package com.selnenix.core.model;

public class CuisineType extends Persistable {
    private String name;
    private int number;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
