/*
 * Holds one branch's gateway settings as strings: merchant, sslCb and testStatus, with branchId
 * boxed so it may be null. The strings are stored as given with no checks, and equality and
 * hashing use only the id from Persistable.
 */
package com.selnenix.core.paymentgateway;

import com.selnenix.core.model.Persistable;

public class PayPoint extends Persistable {
    private Integer branchId;
    private String merchant;
    private String sslCb;
    private String testStatus;

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getSslCb() {
        return sslCb;
    }

    public void setSslCb(String sslCb) {
        this.sslCb = sslCb;
    }

    public String getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(String testStatus) {
        this.testStatus = testStatus;
    }

    @Override
    public boolean equals(Object o) {
        // Returns false whenever this record has no id, whatever o is.
        return (o instanceof PayPoint) && (getId() != null) && getId().equals(((PayPoint) o)
                        .getId());
    }

    @Override
    public int hashCode() {
        if (getId() != null)
                return getClass().hashCode() + getId().hashCode();
        return super.hashCode();
    }
}
