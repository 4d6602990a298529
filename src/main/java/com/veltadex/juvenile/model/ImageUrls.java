/*
 * Holds one image at two sizes, "normal" and "large". Either may be null if its key is missing.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class ImageUrls {

    @SerializedName("normal")
    private String normal;

    @SerializedName("large")
    private String large;

    public String getLarge() {
        return large;
    }

    public String getNormal() {
        return normal;
    }
}
