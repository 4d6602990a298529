/*
 * Shows the dialog_point_help layout as a dialog with no title bar, and its close image dismisses
 * it. The dialog is created without a title, the layout is inflated as its content, and the close
 * listener is bound once the activity is created. On start the window is made transparent and as
 * wide as the screen.
 */
package com.veltadex.juvenile.ui.account

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.veltadex.juvenile.R

class PointHelpDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(): PointHelpDialogFragment {
            return PointHelpDialogFragment()
        }
    }

    override fun onStart() {
        super.onStart()
        // A transparent window background means only the inflated layout's own background shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This is set in onStart because the dialog's window exists by then. Width fills the
        // parent and height follows the content.
        dialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT ,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_point_help, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature has to be requested before the dialog gets its content, so it is done
        // here on the freshly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The listener is bound here because requireView() needs the view that onCreateView has
        // already returned.
        bindListeners()
    }

    private fun bindListeners() {
        requireView().findViewById<ImageView>(R.id.close)
                .setOnClickListener(object:View.OnClickListener{
                    override fun onClick(v: View?) {
                        dismiss()
                    }
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
