/*
 * Shows an update prompt built from UpdateManager.updateInfo: each non-blank line of its content
 * becomes one inflated row, and two buttons either open the update URL or decline. The dialog is
 * created without a title and not cancelable, and the views are filled in from onActivityCreated,
 * once the layout exists. Both buttons send an analytics event, store the offered version under
 * REMOTE_VERSION in the default preferences and report the choice to confirmListener. A forced
 * update hides the cancel button and keeps the dialog open after confirm, and any dismissal is
 * passed on to dismissListener.
 */
package com.veltadex.juvenile.ui.update

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.data.UpdateManager
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.base.setVisible

class UpdateDialogFragment : androidx.fragment.app.DialogFragment() {

    /**
     * Receives BUTTON_POSITIVE or BUTTON_NEGATIVE for the tapped button.
     */
    var confirmListener: DialogInterface.OnClickListener? = null

    private var dismissListener: DialogInterface.OnDismissListener? = null

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_update, container, false)

    /**
     * Starts fully non-cancelable; showUpdateInfo later relaxes this through isCancelable for
     * updates that are not forced.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The fragment's own dismiss handling runs first, then the outside listener is told.
     */
    override fun onDismiss(di: DialogInterface) {
        super.onDismiss(di)
        dismissListener?.onDismiss(di)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showUpdateInfo()
    }

    private fun showUpdateInfo() {
        // When updateInfo is null nothing is filled in and neither button gets a click listener.
        UpdateManager.updateInfo?.let { updateInfo ->
            val descriptions = updateInfo.content.split("\n").filter { it.isNotBlank() }
            val container = requireView().findViewById(AppResources.ViewIds.itemList) as LinearLayout
            // Clearing first means a second fill does not duplicate the rows.
            container.removeAllViews()
            descriptions.forEach {
                val view = layoutInflater.inflate(R.layout.item_update_content, container, false)
                val contentView = view.findViewById(R.id.content) as TextView
                contentView.text = it
                container.addView(view)
            }

            // Overrides the setCancelable(false) from onCreateDialog, so back can close a normal
            // update but not a forced one; touch-outside stays off in both cases.
            isCancelable = !updateInfo.isForceUpdate

            val confirmView = requireView().findViewById(AppResources.ViewIds.confirm) as TextView
            confirmView.setOnClickListener { v ->
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(updateInfo.url)
                v.context.startActivity(intent)

                AnalyticsManager.getInstance(v.context).dispatchEvent(
                    "click_alert_ok_button",
                    listOf("alert_type" to "update_alert", "start_type" to "type0")
                )
                // The positive result is reported before any dismiss, so the listener runs while
                // the dialog is still showing.
                confirmListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                //dismiss
                if (!updateInfo.isForceUpdate) {
                    dismiss()
                }

                // The offered version is stored even for a forced update, after the listener has
                // run.
                val editor = v.context.getDefaultPrefs().edit()
                editor.putString(PreferenceKey.REMOTE_VERSION.name, updateInfo.version.version)
                editor.apply()
            }

            val cancelView = requireView().findViewById(AppResources.ViewIds.cancel) as TextView
            cancelView.setVisible(!updateInfo.isForceUpdate)
            cancelView.setOnClickListener { v ->
                AnalyticsManager.getInstance(v.context).dispatchEvent(
                    "click_alert_cancel_button",
                    listOf("alert_type" to "update_alert", "start_type" to "type0")
                )
                // Declining stores the same version as confirming does.
                val editor = v.context.getDefaultPrefs().edit()
                editor.putString(PreferenceKey.REMOTE_VERSION.name, updateInfo.version.version)
                editor.apply()

                confirmListener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
                //dismiss
                dismiss()
            }

            targetFragment
        }
    }

    companion object {

        /**
         * Takes no arguments; the content is read from UpdateManager when the view is filled.
         */
        fun newInstance(): UpdateDialogFragment {
            return UpdateDialogFragment()
        }
    }

}
