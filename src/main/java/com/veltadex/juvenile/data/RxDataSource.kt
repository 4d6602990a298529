package com.veltadex.juvenile.data

import io.reactivex.Single

/**
 * Fixes PagedLoader's type parameter to Single<T>, so subclasses only choose T.
 */
abstract class RxDataSource<T> : PagedLoader<Single<T>>()
