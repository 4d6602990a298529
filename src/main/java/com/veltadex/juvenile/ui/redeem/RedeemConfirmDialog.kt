/*
 * Asks the user to confirm redeeming a product, showing its title and point cost from the
 * arguments bundle. Confirm reports the product id to the listener field as a non-direct-buy
 * redeem and then dismisses; cancel only dismisses. The host must set the listener before confirm
 * is tapped, or the tap only closes the dialog.
 */
package com.veltadex.juvenile.ui.redeem

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.R

class RedeemConfirmDialog : DialogFragment() {

    companion object Factory {

        fun newInstance(
            id: Int,
            title: String,
            point: Int
        ): RedeemConfirmDialog {
            val dialog = RedeemConfirmDialog()
            dialog.arguments = Bundle().apply {
                putInt("id", id)
                putString("title", title)
                putInt("point", point)
            }
            return dialog
        }
    }

    /**
     * This is a plain field, not an argument, so whoever shows the dialog sets it.
     */
    var listener: RedeemProductHandler? = null


    override fun onStart() {
        super.onStart()
        // Gives the window a transparent background and a full-width, content-height layout; this
        // is done in onStart because the dialog window exists by then.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_redeem_confirm, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the title bar. The feature must be requested before the dialog content is set,
        // so it is done right after creation.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Views are bound here because the view inflated in onCreateView is available by this
        // point.
        bindViews()
    }

    private fun bindViews() {
        arguments?.apply {
            view!!.findViewById<TextView>(AppResources.ViewIds.title).apply {
                text = "【${getString("title")}】"
            }
            view!!.findViewById<TextView>(AppResources.ViewIds.point).apply {
                // A value of -1 stands for a missing point value and is shown as "--"; a real
                // value of 5 shows "5".
                val point = getInt("point", -1)
                text = if (point != -1) {
                    point.toString()
                } else {
                    "--"
                }
            }
            // The confirm listener is attached only when arguments exist, because it needs the
            // bundle to read the id.
            view!!.findViewById<TextView>(AppResources.ViewIds.confirm)
                .setOnClickListener(
                    ConfirmClickListener(this, this@RedeemConfirmDialog)
                )
        }
        view!!.findViewById<TextView>(AppResources.ViewIds.cancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dismiss()
                }

            })
    }

    private class ConfirmClickListener(
        private val args: Bundle,
        private val dialog: RedeemConfirmDialog
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // false is passed as isDirectBuy, and the product argument is left at its default of
            // null.
            dialog.listener?.redeemProduct(args.getInt("id"), false)
            dialog.dismiss()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
