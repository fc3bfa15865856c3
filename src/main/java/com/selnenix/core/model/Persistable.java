/*
 * Base of stored types: a nullable Integer id, plus Serializable for subclasses.
 */
package com.selnenix.core.model;

import java.io.Serializable;

public abstract class Persistable implements Serializable {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
