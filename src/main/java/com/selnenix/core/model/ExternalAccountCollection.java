/*
 * Wraps a collection of ExternalAccount in a data field; getData returns null until setData is
 * called.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class ExternalAccountCollection {
    private Collection<ExternalAccount> data;

    public Collection<ExternalAccount> getData() {
        return data;
    }

    public void setData(Collection<ExternalAccount> data) {
        this.data = data;
    }
}
