/*
 * Only the event-style flag in the arguments sets this dialog apart from its parent. That flag is
 * set solely in newInstance, so a plain constructor call gives a dialog without it. Showing passes
 * a null action to the parent's showWithAction.
 */
package com.veltadex.juvenile.ui.login

import android.os.Bundle
import androidx.fragment.app.FragmentManager

/**
 * The login asked for before an event link opens: LoginDialogFragment2 in its event style, which
 * starts on the mobile form and reports start_type "invite_activity".
 */
class LinkLoginDialogFragment : LoginDialogFragment2() {

    fun showDialog(fragmentManager: FragmentManager) {
        showWithAction(fragmentManager, null)
    }

    companion object {
        fun newInstance() = LinkLoginDialogFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_EVENT_STYLE, true)
            }
        }
    }
}
