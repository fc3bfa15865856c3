/*
 * Stores a branch's gateway type, payment gateway token, environment key and access secret, with
 * branchId boxed so it can be null. Every value is a plain string set and read through its
 * accessors. Equality and hashing use the id from Persistable only, so two records with the same
 * token stay distinct if their ids differ.
 */
package com.selnenix.core.paymentgateway;

import com.selnenix.core.model.Persistable;

public class Spreedly extends Persistable {
    private String gatewayType;
    private String paymentGatewayToken;
    private String environmentKey;
    private String accessSecret;
    private Integer branchId;

    public Integer getBranchId() {
        return branchId;
    }

    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    public String getPaymentGatewayToken() {
        return paymentGatewayToken;
    }

    public void setPaymentGatewayToken(String paymentGatewayToken) {
        this.paymentGatewayToken = paymentGatewayToken;
    }

    public String getEnvironmentKey() {
        return environmentKey;
    }

    public void setEnvironmentKey(String environmentKey) {
        this.environmentKey = environmentKey;
    }

    public String getAccessSecret() {
        return accessSecret;
    }

    public void setAccessSecret(String accessSecret) {
        this.accessSecret = accessSecret;
    }

    public String getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(String gatewayType) {
        this.gatewayType = gatewayType;
    }

    @Override
    public boolean equals(Object o) {
        // No id means not equal to anything, so two records without ids never match.
        return (o instanceof Spreedly) && (getId() != null) && getId().equals(((Spreedly) o)
                        .getId());
    }

    @Override
    public int hashCode() {
        if (getId() != null)
                return getClass().hashCode() + getId().hashCode();
        return super.hashCode();
    }
}
