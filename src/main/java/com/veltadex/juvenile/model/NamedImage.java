/*
 * Read-only pair of an image string and a name, both taken unchanged from JSON.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class NamedImage {
    @SerializedName("image") private String image;
    @SerializedName("name") private String name;

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
