/*
 * Holds a name with a selected flag. It sits outside Persistable, so it has no id, and selected
 * starts false.
 */
package com.selnenix.core.model;

public class Picker {
    private String name;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
