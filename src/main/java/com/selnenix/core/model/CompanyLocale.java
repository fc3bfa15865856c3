/*
 * Stores only a company id as a nullable Integer, next to the inherited id.
 */
package com.selnenix.core.model;

public class CompanyLocale extends Persistable {
    private Integer companyId;

    public Integer getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Integer companyId) {
        this.companyId = companyId;
    }
}
