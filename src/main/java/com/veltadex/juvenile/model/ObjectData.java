/*
 * Read-only name and description pair; TopArticleItem holds one under its obj_data key.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class ObjectData {
    @SerializedName("description") private String description;
    @SerializedName("name") private String name;

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }
}
