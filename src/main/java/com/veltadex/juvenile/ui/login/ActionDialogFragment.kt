/*
 * Base for dialog fragments that report an Int result code through LiveData: subclasses post to
 * actionResult, callers observe the read-only result.
 */
package com.veltadex.juvenile.ui.login

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

abstract class ActionDialogFragment : DialogFragment() {

    val actionResult = MutableLiveData<Int>()

    val result: LiveData<Int> get() = actionResult

    /**
     * 显示 DialogFragment，当其成功完成任务，或用户取消时返回
     */
    abstract fun showWithAction(fragmentManager: FragmentManager, tag: String? = null)
}
