package com.veltadex.juvenile.data

/**
 * The author follow states and pages are kept by FollowRepository.
 */
typealias AuthorRepository = FollowRepository
