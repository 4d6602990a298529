/*
 * Shows a logout confirmation as an untitled AlertDialog and sends both the exit and the cancel
 * click to confirmListener, which tells them apart by the which argument.
 */
package com.veltadex.juvenile.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.veltadex.juvenile.R

class LogoutDialogFragment: DialogFragment() {

    /**
     * Must be set before a button is pressed; while it is null, either button only closes the
     * dialog.
     */
    var confirmListener: DialogInterface.OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // With no attached activity, the default DialogFragment dialog is returned instead.
        return activity?.let {
            val dialog = AlertDialog.Builder(it)
                .setMessage(R.string.info_logout_confirm)
                .setPositiveButton(R.string.action_exit) { dialog: DialogInterface, which: Int ->
                    confirmListener?.onClick(dialog, which)
                }
                .setNegativeButton(R.string.action_cancel) { dialog: DialogInterface, which: Int ->
                    confirmListener?.onClick(dialog, which)
                }
                .create()
            // Called after create() but before the dialog is shown, while window features can
            // still be requested.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog
        } ?: super.onCreateDialog(savedInstanceState)
    }
}
