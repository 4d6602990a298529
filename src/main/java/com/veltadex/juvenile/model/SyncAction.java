package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

import java.util.List;

/**
 * Write-only. values keeps the caller's list by reference, and timestamp is a raw String.
 */
public class SyncAction {
    @c_2(a="action") private String action;
    @c_2(a="timestamp") private String timestamp;
    @c_2(a="values") private List<KeyValue> values;

    public void setAction(String action) {
        this.action = action;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setValues(List<KeyValue> values) {
        this.values = values;
    }
}
