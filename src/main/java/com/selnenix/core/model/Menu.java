/*
 * Holds a menu's numbered names, three descriptions, two language strings and its categories. Each
 * Category in turn holds its products, so a Menu is the top of a Menu, Category, Product tree. The
 * plain accessors store references unchanged, and the categories collection is null until set.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class Menu extends Persistable {
    /**
     * There is no unnumbered name field here, unlike Category and Product, which have a name field
     * as well as name1 to name3.
     */
    private String name1;
    private String name2;
    private String name3;
    private String description;
    private String description2;
    private String description3;
    /**
     * language2 and language3 are free strings; nothing here checks them against any
     * LanguageLocale.
     */
    private String language2;
    private String language3;
    private Collection<Category> categories;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public String getDescription3() {
        return description3;
    }

    public void setDescription3(String description3) {
        this.description3 = description3;
    }

    public String getLanguage2() {
        return language2;
    }

    public void setLanguage2(String language2) {
        this.language2 = language2;
    }

    public String getLanguage3() {
        return language3;
    }

    public void setLanguage3(String language3) {
        this.language3 = language3;
    }

    public Collection<Category> getCategories() {
        return categories;
    }

    public void setCategories(Collection<Category> categories) {
        this.categories = categories;
    }
}
