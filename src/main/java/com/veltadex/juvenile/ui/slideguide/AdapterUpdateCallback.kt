package com.veltadex.juvenile.ui.slideguide

/**
 * The update callback of an adapter without header rows.
 */
typealias AdapterUpdateCallback = AdapterListUpdateCallback
