package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * Read-only; count is a boxed Integer and may be null.
 */
public class TagCount {
    @c_2(a="count") private Integer count;
    @c_2(a="id") private Integer id;
    @c_2(a="name") private String name;

    public Integer getCount() {
        return count;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
