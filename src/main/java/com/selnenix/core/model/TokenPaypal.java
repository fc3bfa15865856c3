package com.selnenix.core.model;

/**
 * Holds a single token string and has no Persistable id.
 */
public class TokenPaypal {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
