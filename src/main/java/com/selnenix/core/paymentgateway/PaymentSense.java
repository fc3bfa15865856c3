/*
 * Holds the merchant id, pre-shared key and password a branch uses for a payment gateway; branchId
 * is a primitive int that reads 0 until set. Equality and hashing go by the id from Persistable
 * only.
 */
package com.selnenix.core.paymentgateway;

import com.selnenix.core.model.Persistable;

public class PaymentSense extends Persistable {
    private int branchId;
    private String merchanId;
    private String preSharedKey;
    private String password;

    public int getBranchId() {
        return branchId;
    }

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    public String getPreSharedKey() {
        return preSharedKey;
    }

    public void setPreSharedKey(String preSharedKey) {
        this.preSharedKey = preSharedKey;
    }

    /**
     * The property is spelled merchanId, so any mapping or form binding must use that exact name.
     */
    public String getMerchanId() {
        return merchanId;
    }

    public void setMerchanId(String merchanId) {
        this.merchanId = merchanId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    
    @Override
    public boolean equals(Object o) {
        return (o instanceof PaymentSense) && (getId() != null) && getId().equals(((PaymentSense) o)
                .getId());
    }

    @Override
    public int hashCode() {
            // A record without an id hashes by Persistable's rule and hashes differently once an
            // id is assigned.
            if (getId() != null)
                    return getClass().hashCode() + getId().hashCode();
            return super.hashCode();
    }
}
