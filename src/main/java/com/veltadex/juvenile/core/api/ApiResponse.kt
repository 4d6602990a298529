/*
 * Wraps a call's state (loading, success or error) together with its payload, an error model or a
 * list operation, for the view layer to render. The companion factories fill only the fields that
 * match each status: Loading carries nothing, Success carries data and an optional operation, and
 * Error carries the error model.
 */
package com.veltadex.juvenile.core.api

import android.content.Context
import android.widget.Toast
import com.veltadex.juvenile.ui.base.showToast

/**
 * API result wrapper for transfer to view layer.
 */
data class ApiResponse<T>(val status: ResponseStatus,
                          val data: T? = null,
                          val error: com.veltadex.juvenile.model.ApiResponse? = null,
                          val operation: ResponseOperation? = null) {

    enum class ResponseStatus {
        Loading,
        Success,
        Error
    }

    /**
     * Operations could happen in succeeded api responses.
     */
    enum class ResponseOperation {
        Set,
        Insert,
        Remove
    }

    /**
     * Show the error toast.
     */
    fun showErrorToast(context: Context?) {
        // No toast is shown when either the error or the context is null.
        error?.let { context?.showToast(it.message, Toast.LENGTH_SHORT) }
    }

    companion object Factory {
        val factory: Factory get() = this

        fun <T> loading(): ApiResponse<T> {
            return ApiResponse(ResponseStatus.Loading)
        }

        fun <T> success(data: T, operation: ResponseOperation? = null): ApiResponse<T> {
            return ApiResponse(ResponseStatus.Success, data, operation = operation)
        }

        fun <T> error(error: com.veltadex.juvenile.model.ApiResponse): ApiResponse<T> {
            return ApiResponse(ResponseStatus.Error, error = error)
        }
    }
}
