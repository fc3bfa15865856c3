/*
 * Links one branch id to one CuisineType, with equality and hashing on the id from Persistable.
 * Two links match only when both have the same non-null id, and a link without an id hashes by
 * Persistable's rule.
 */
package com.selnenix.core.model;

public class StoreCuisineType  extends Persistable {
    private Integer branchId;
    private CuisineType cuisineType;

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public CuisineType getCuisineType() {
        return cuisineType;
    }

    public void setCuisineType(CuisineType cuisineType) {
        this.cuisineType = cuisineType;
    }
    
    @Override
    public boolean equals(Object o) {
        return (o instanceof StoreCuisineType) && (getId() != null) && getId().equals(((StoreCuisineType) o)
                .getId());
    }

    @Override
    public int hashCode() {
        if (getId() != null)
                return getClass().hashCode() + getId().hashCode();
        return super.hashCode();
    }
}
