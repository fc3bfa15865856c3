/*
 * A named group of options within a menu, with choice limits, active and archive flags, and the
 * options it contains. It can be attached to a product through a ProductOptionGroup or to an
 * option through an OptionOptionGroup; both link records are carried here as objects. Equality and
 * hashing rely on the inherited id.
 */
package com.selnenix.core.model;

import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Collection;

/**
 <pre>
 <b>Table: </b> stores option groups detail.
 </pre>
 */
public class OptionGroup extends Persistable {
    
    private String     name;
    private String     name1;
    private String     name2;
    private String     name3;
    private String     identifierName;
    private boolean    listQuantity;
    /**
     * Lower bound on options to pick; as a primitive int it reads 0 when unset, and the setter
     * stores any value as given.
     */
    private int        minChoice;
    /**
     * Upper bound on options to pick; it also defaults to 0, and the setter accepts any value,
     * including one below minChoice.
     */
    private int        maxChoice;
    /**
     * Active and archive are separate flags: archive marks the group as deleted per its API text,
     * while active switches it on or off.
     */
    private boolean    active;
    private boolean    archive;

    //Foreign Key
    private Integer    menuId;
    /**
     * Options in the group; each Option also points back by optionGroupId, and the two sides are
     * set independently.
     */
    private Collection<Option> options;
    /**
     * Link record to a product, holding the group key and its own active and archive flags for
     * that pairing.
     */
    private ProductOptionGroup productOptionGroup;
    /**
     * Link record to a parent option, with the same shape as productOptionGroup but keyed by
     * optionId.
     */
    private OptionOptionGroup optionOptionGroup;
    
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

    @ApiModelProperty(value = "option group identifier")
    public String getIdentifierName() {
        return identifierName;
    }

    public void setIdentifierName(String identifierName) {
        this.identifierName = identifierName;
    }

    @ApiModelProperty(value = "list quantity")
    public boolean getListQuantity() {
        return listQuantity;
    }

    public void setListQuantity(boolean listQuantity) {
        this.listQuantity = listQuantity;
    }

    @ApiModelProperty(value = "minimum choice")
    public int getMinChoice() {
        return minChoice;
    }

    public void setMinChoice(int minChoice) {
        this.minChoice = minChoice;
    }

    @ApiModelProperty(value = "maximum choice")
    public int getMaxChoice() {
        return maxChoice;
    }

    public void setMaxChoice(int maxChoice) {
        this.maxChoice = maxChoice;
    }

    @ApiModelProperty(value = "options") 
    public Collection<Option> getOptions() {
        return options;
    }

    public void setOptions(Collection<Option> options) {
        this.options = options;
    }

    @ApiModelProperty(value = "is option group active? provide true or false") 
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @ApiModelProperty(value = "is option group deleted?  provide true or false")
    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    @ApiModelProperty(value ="menu id to which option group belongs to")
    public Integer getMenuId() {
        return menuId;
    }

    public void setMenuId(Integer menuId) {
        this.menuId = menuId;
    }

    @ApiModelProperty(value = "product option group")
    public ProductOptionGroup getProductOptionGroup() {
        return productOptionGroup;
    }

    public void setProductOptionGroup(ProductOptionGroup productOptionGroup) {
        this.productOptionGroup = productOptionGroup;
    }

    @ApiModelProperty(value = "option option group")
    public OptionOptionGroup getOptionOptionGroup() {
        return optionOptionGroup;
    }

    public void setOptionOptionGroup(OptionOptionGroup optionOptionGroup) {
        this.optionOptionGroup = optionOptionGroup;
    }

    @Override
    public boolean equals(Object other) {
        // Matches only another OptionGroup with the same non-null id, so groups whose names or
        // limits differ still count as equal when the ids match.
        return (other instanceof OptionGroup) && getId() != null &&
                getId().equals(((OptionGroup) other).getId());
    }

    @Override
    public int hashCode() {
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
