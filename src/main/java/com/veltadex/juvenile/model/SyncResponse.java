/*
 * Holds a build stage, a request id, a uuid and a list of SyncAction entries. Only data has a
 * getter; the other three can be set, and Gson can fill or write them, but this class offers no
 * way to read them back.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncResponse {
    @SerializedName("build_stage") private String buildStage;
    @SerializedName("data") private List<SyncAction> data;
    @SerializedName("request_id") private String requestId;
    @SerializedName("uuid") private String uuid;

    public void setBuildStage(String buildStage) {
        this.buildStage = buildStage;
    }

    public List<SyncAction> getData() {
        return data;
    }

    public void setData(List<SyncAction> data) {
        this.data = data;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
