package com.veltadex.juvenile.network.error

/**
 * The error body of a failed request.
 */
typealias ApiError = com.veltadex.juvenile.model.ApiResponse
