/*
 * Holds a branch's public and secret API keys and an API version string, with branchID boxed and
 * spelled that way in the property name. Equality and hashing go by the id from Persistable only.
 */
package com.selnenix.core.paymentgateway;

import com.selnenix.core.model.Persistable;

public class Stripe extends Persistable {
	
    private String publicAPIKey;
    private String secretAPIKey;
    private String apiVersion;
    private Integer branchID;

    public Integer getBranchID() {
        return branchID;
    }

    public void setBranchID(Integer branchID) {
        this.branchID = branchID;
    }

    public String getPublicAPIKey() {
        return publicAPIKey;
    }

    public void setPublicAPIKey(String publicAPIKey) {
        this.publicAPIKey = publicAPIKey;
    }

    public String getSecretAPIKey() {
        return secretAPIKey;
    }

    public void setSecretAPIKey(String secretAPIKey) {
        this.secretAPIKey = secretAPIKey;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    @Override
    public boolean equals(Object o) {
        // Returns false when this record has no id, so two Stripe records without ids never match.
        return (o instanceof Stripe) && (getId() != null) && getId().equals(((Stripe) o)
                        .getId());
    }

    @Override
    public int hashCode() {
        // With an id, the hash is the class hash plus the id hash; without one it is Persistable's
        // hash.
        if (getId() != null)
                return getClass().hashCode() + getId().hashCode();
        return super.hashCode();
    }
}
