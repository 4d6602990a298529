package com.veltadex.juvenile.ui.base

import androidx.fragment.app.Fragment

/**
 * mode 为 1 时以 add/hide 的方式显示，其余以 replace 的方式显示
 */
data class Transaction(
    val fragment: Fragment,
    val mode: Int = 0,
    val addToBackStack: Boolean = true)
