/*
 * An immutable id and name pair; the id "all_id" marks the All entry that p.a puts first and j.m
 * reads as every channel.
 */
package com.fenvozo.livestore.models;

import java.io.Serializable;

/** A live category of the playlist. */
public class CategoryModel implements Serializable {

    private final String id;
    private final String name;

    public CategoryModel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }

    public String getName() { return name; }
}
