/*
 * A selectable option with four name fields, a price and active and archive flags. It belongs to
 * an option group through optionGroupId and can hold further option groups of its own. Its price
 * feeds OrderItemOption subtotals, which multiply it by the chosen quantity. Equality and hashing
 * follow the inherited id.
 */
package com.selnenix.core.model;

import com.wordnik.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.Collection;

/**
 <pre>
 <b>Table: </b> stores option's detail.
 </pre>
 */
public class Option extends Persistable {

    private String       name;
    private String       name1;
    private String       name2;
    private String       name3;
    /**
     * Unit price; OrderItemOption.getPurchaseSubTotal reads it directly and multiplies it, so an
     * option used on an order needs a price set.
     */
    private BigDecimal   price;
    private boolean      active;
    /**
     * Marks the option as deleted, per its API description, separately from the active switch.
     */
    private boolean      archive;
    /**
     * Flag stating whether this option has groups; nothing in this class ties it to the
     * optionGroups collection, so callers set both.
     */
    private boolean      hasOptionGroups;


    //Foreign Key
    private Integer      optionGroupId;

    /**
     * Child option groups are held as objects, unlike the parent group, which is held only as
     * optionGroupId.
     */
    private Collection<OptionGroup> optionGroups;

    @ApiModelProperty(value = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @ApiModelProperty(value = "name 1")
    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    @ApiModelProperty(value = "name 2")
    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    @ApiModelProperty(value = "name 3")
    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    @ApiModelProperty(value = "price of option")
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
    
    @ApiModelProperty(value = "is option active? Provide true or false")
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @ApiModelProperty(value = "is option deleted? provide true or false")
    public boolean getArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public boolean getHasOptionGroups() {
        return hasOptionGroups;
    }


    public void setHasOptionGroups(boolean hasOptionGroups) {
        this.hasOptionGroups = hasOptionGroups;
    }

    @ApiModelProperty(value = "option group id value")
    public Integer getOptionGroupId() {
        return optionGroupId;
    }

    public void setOptionGroupId(Integer optionGroupId) {
        this.optionGroupId = optionGroupId;
    }

    @ApiModelProperty(value = "option groups")
    public Collection<OptionGroup> getOptionGroups() {
        return optionGroups;
    }

    public void setOptionGroups(Collection<OptionGroup> optionGroups) {
        this.optionGroups = optionGroups;
    }

    @Override
    public boolean equals(Object other) {
        // Id-based equality: a null id never matches, so unsaved options all stay distinct.
        return (other instanceof Option) && getId() != null &&
                getId().equals(((Option) other).getId());
    }

    @Override
    public int hashCode() {
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
