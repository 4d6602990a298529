package com.veltadex.juvenile.api.model

/**
 * The error body of a failed request.
 */
typealias ApiError = com.veltadex.juvenile.model.ApiResponse
