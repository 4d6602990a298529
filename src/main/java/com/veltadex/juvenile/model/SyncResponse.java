package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

import java.util.List;

/**
 * Only data has a getter. buildStage, requestId and uuid can be set but not read back here.
 */
public class SyncResponse {
    @c_2(a="build_stage") private String buildStage;
    @c_2(a="data") private List<SyncAction> data;
    @c_2(a="request_id") private String requestId;
    @c_2(a="uuid") private String uuid;

    public void setBuildStage(String buildStage) {
        this.buildStage = buildStage;
    }

    public List<SyncAction> getData() {
        return data;
    }

    /**
     * This stores the given list itself, not a copy, so later changes to that list show through
     * getData.
     */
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
