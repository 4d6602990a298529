/*
 * Gson-bound reply envelope with the "error_code", "message" and "status" keys. A key absent from
 * the JSON leaves its field null, so the boxed status can be null.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    @SerializedName("error_code")
    private String errorCode;

    @SerializedName("message")
    private String message;

    @SerializedName("status")
    private Integer status;

    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Reads the status field, not errorCode, so it always matches getStatus.
     */
    public Integer getCode() {
        return status;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }
}
