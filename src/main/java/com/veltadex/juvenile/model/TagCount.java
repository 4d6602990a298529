/*
 * Read-only tag entry with an id, a name and a count taken from JSON; the count is null rather
 * than zero when absent.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class TagCount {
    @SerializedName("count") private Integer count;
    @SerializedName("id") private Integer id;
    @SerializedName("name") private String name;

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
