/*
 * Outcome of a social operation, with an optional message, usually for errors.
 */
package com.veltadex.library.social

/**
 * 社交服务操作结果
 */
data class Result(
        val resultCode: ResultCode,
        val message: String? = null
) {
    /**
     * 结果状态码
     */
    enum class ResultCode {
        Ok, Cancel, Error
    }
}
