package com.veltadex.juvenile.data

import a.b.p

/**
 * Fixes PagedLoader's type parameter to p<T>, so subclasses only choose T.
 */
abstract class RxDataSource<T> : PagedLoader<p<T>>()
