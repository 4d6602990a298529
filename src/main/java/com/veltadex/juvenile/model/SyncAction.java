/*
 * Write-only entry with an action name, a timestamp string and a list of KeyValue items;
 * SyncResponse holds these in its data list.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncAction {
    @SerializedName("action") private String action;
    @SerializedName("timestamp") private String timestamp;
    @SerializedName("values") private List<KeyValue> values;

    public void setAction(String action) {
        this.action = action;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The list reference is stored as given, so later changes to that list appear when Gson writes
     * this object.
     */
    public void setValues(List<KeyValue> values) {
        this.values = values;
    }
}
