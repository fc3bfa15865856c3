/*
 * A Persistable record that pairs a Stripe customer id, held as text, with a numeric customer id.
 * Both are plain nullable properties, set and read with no checks.
 */
package com.selnenix.core.paymentgateway;

import com.selnenix.core.model.Persistable;

public class StripeUser extends Persistable {
    private String stripeCustomerId;
    private Integer customerId;

    public String getStripeCustomerId() {
        return stripeCustomerId;
    }

    public void setStripeCustomerId(String stripeCustomerId) {
        this.stripeCustomerId = stripeCustomerId;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }
}
