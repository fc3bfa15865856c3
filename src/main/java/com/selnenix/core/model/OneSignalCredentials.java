/*
 * Pairs a player id string with a customer id, plus its own inherited id; Customer holds a
 * collection of these.
 */
package com.selnenix.core.model;

public class OneSignalCredentials extends Persistable {
    private String playerID;
    private Integer customerID;

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    public Integer getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Integer customerID) {
        this.customerID = customerID;
    }
}
