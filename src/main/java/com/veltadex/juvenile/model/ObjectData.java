package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * Read-only; both strings may be null.
 */
public class ObjectData {
    @c_2(a="description") private String description;
    @c_2(a="name") private String name;

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
