// Stand-in for the Zopim chat SDK's visitor details (not served).
package com.zopim.android.sdk.model;

/**
 * Build returns one shared instance; setters after build still change it.
 */
public class VisitorInfo {

    private String name;
    private String email;
    private String phoneNumber;

    public static class Builder {

        private final VisitorInfo info = new VisitorInfo();

        public Builder name(String name) {
            info.name = name;
            return this;
        }

        public Builder email(String email) {
            info.email = email;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            info.phoneNumber = phoneNumber;
            return this;
        }

        public VisitorInfo build() {
            return info;
        }
    }
}
