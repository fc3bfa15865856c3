/*
 * Holds one product: names and descriptions, a photo URL, a BigDecimal price, menu and category
 * ids, option groups and allergies. Unlike the other model types here, it defines identity by id.
 * equals and hashCode both key on getId, so stored products compare by id and products with no id
 * fall back to object identity.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;
import java.util.Collection;

public class Product extends Persistable {
    private String name;
    private String name1;
    private String name2;
    private String name3;
    private String description;
    private String description1;
    private String description2;
    private String description3;
    private String productPhotoUrl;
    private BigDecimal price;
    /**
     * menuId and categoryId are bare ids. Category also lists its products, and nothing here keeps
     * the two sides in step.
     */
    private Integer menuId;
    private Integer categoryId;
    private Collection<OptionGroup> optionGroups;
    private Collection<Allergy> allergies;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription1() {
        return description1;
    }

    public void setDescription1(String description1) {
        this.description1 = description1;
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

    public String getProductPhotoUrl() {
        return productPhotoUrl;
    }

    public void setProductPhotoUrl(String productPhotoUrl) {
        this.productPhotoUrl = productPhotoUrl;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Integer getMenuId() {
        return menuId;
    }

    public void setMenuId(Integer menuId) {
        this.menuId = menuId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Collection<OptionGroup> getOptionGroups() {
        return optionGroups;
    }

    public void setOptionGroups(Collection<OptionGroup> optionGroups) {
        this.optionGroups = optionGroups;
    }

    public Collection<Allergy> getAllergies() {
        return allergies;
    }

    public void setAllergies(Collection<Allergy> allergies) {
        this.allergies = allergies;
    }

    @Override
    public boolean equals(Object other) {
        // The same reference is always equal. Otherwise, other must be a Product with a non-null
        // id equal to this one's. Two products with null ids are never equal. A Product with id 7
        // equals another with id 7 even if their names differ.
        return this == other || (other instanceof Product) && getId() != null &&
                getId().equals(((Product) other).getId());
    }

    @Override
    public int hashCode() {
        // This matches equals. With id 7, the hash is getClass().hashCode() + 7, since an Integer
        // hashes to its value. With a null id, the identity hash is used instead. Set the id
        // before adding a product to a HashSet or using it as a map key; otherwise its hash
        // changes and lookups miss it.
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
