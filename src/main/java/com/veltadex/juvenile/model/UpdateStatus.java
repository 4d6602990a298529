/*
 * Gson model of one boxed update flag, null when "is_update" is missing.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class UpdateStatus {

    @SerializedName("is_update")
    private Boolean isUpdate;

    public Boolean getIsUpdate() {
        return isUpdate;
    }
}
