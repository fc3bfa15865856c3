/*
 * A link row that attaches an option group to a product by their ids, with a group key and its own
 * active and archive flags. OptionGroup holds one of these as productOptionGroup. It mirrors
 * OptionOptionGroup, with productId in place of optionId, and its identity rests on the inherited
 * id.
 */
package com.selnenix.core.model;

import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 <pre>
 <b>Table: </b> stores relation of product option and group.
 </pre>
 */
public class ProductOptionGroup extends Persistable {
    private String groupKey;
    private boolean active;
    private boolean archive;
    /**
     * Plain ids rather than object references; the pair of ids plays no part in equality.
     */
    private Integer productId;
    private Integer optionGroupId;

    @ApiModelProperty(value = "group key value")
    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    @ApiModelProperty(value = "product id")
    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    @ApiModelProperty(value = "option group id")
    public Integer getOptionGroupId() {
        return optionGroupId;
    }

    public void setOptionGroupId(Integer optionGroupId) {
        this.optionGroupId = optionGroupId;
    }

    @ApiModelProperty(value = "is product option group active? provide true or false")
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @ApiModelProperty(value = "is product option deleted? provide true or false")
    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    @Override
    public boolean equals(Object other) {
        // Two rows linking the same product and group stay unequal under different ids, and
        // unsaved rows never match.
        return (other instanceof ProductOptionGroup) && getId() != null &&
                getId().equals(((ProductOptionGroup) other).getId());
    }

    @Override
    public int hashCode() {
        return (getId() != null ?
                this.getClass().hashCode() + getId().hashCode() :
                super.hashCode());
    }
}
