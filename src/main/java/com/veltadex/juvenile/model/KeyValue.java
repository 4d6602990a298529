/*
 * Write-only Gson body with a "key" and "value" string pair. It is filled through setters and read
 * only by serialization.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class KeyValue {

    @SerializedName("key")
    private String key;
    @SerializedName("value")
    private String value;

    public void setKey(final String key) {
        this.key = key;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
