package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * Read-only pair of strings; either one may be null.
 */
public class NamedImage {
    @c_2(a="image") private String image;
    @c_2(a="name") private String name;

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
