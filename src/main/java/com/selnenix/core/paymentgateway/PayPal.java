/*
 * Keeps a branch's gateway credentials: an account id, a client id and secret, and an environment
 * string, with branchID boxed so it can be null. Equality and hashing rest on the id alone, so two
 * records with the same credentials but different ids stay distinct.
 */
package com.selnenix.core.paymentgateway;

import com.selnenix.core.model.Persistable;

public class PayPal extends Persistable {
    private String accountID;
    private String clientID;
    private String environment;
    private String clientSecret;
    /**
     * Spelled branchID here, unlike branchId in other entities, so the bean property is branchID
     * and any mapping must use that spelling.
     */
    private Integer branchID;

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public Integer getBranchID() {
        return branchID;
    }

    public void setBranchID(Integer branchID) {
        this.branchID = branchID;
    }

    @Override
    public boolean equals(Object o) {
            // A record whose id is null equals no other record, itself included.
            return (o instanceof PayPal) && (getId() != null) && getId().equals(((PayPal) o)
                            .getId());
    }

    @Override
    public int hashCode() {
            if (getId() != null)
                    return getClass().hashCode() + getId().hashCode();
            return super.hashCode();
    }
}
