/*
 * Bottom-anchored share sheet that create builds with its content and result listener. Each
 * platform button asks SocialManager for the WeChat or QQ provider, starts a session or timeline
 * share, then dismisses. A share that starts reports through a wrapping listener. A share that
 * does not start, a tap on rootView and a tap on cancel all report Cancel. After recreation the
 * content is missing, so the sheet closes before any button is bound.
 */
package com.veltadex.juvenile.ui.share

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.DialogFragment

import com.veltadex.juvenile.R
import com.veltadex.library.social.Result
import com.veltadex.library.social.SocialManager
import com.veltadex.library.social.SocialProvider
import com.veltadex.library.social.share.ShareContent
import com.veltadex.library.social.share.ShareResultListener

import kotlinx.android.synthetic.main.fragment_share.*

class ShareDialogFragment : DialogFragment() {

    // Nullable, so results are dropped when the sheet was created without a listener.
    private var shareListener: ShareResultListener? = null

    // Set only by create. onActivityCreated checks it before any button can read it.
    private lateinit var shareContent: ShareContent

    override fun onStart() {
        super.onStart()
        // The transparent background hides the default dialog frame, and the full-width,
        // bottom-gravity layout pins the sheet to the screen's lower edge.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.BOTTOM)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_share, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Window features must be requested before content is set, which is why this happens
            // while the dialog is created.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Recreated by the system, the dialog has neither its content nor its listener, so it
        // closes instead of offering a share it cannot make.
        if (!::shareContent.isInitialized) {
            dismiss()
            return
        }
        bindClickListeners()
    }

    private fun bindClickListeners() {
        rootView.setOnClickListener {
            dismissWithCancel()
        }
        cancel.setOnClickListener {
            dismissWithCancel()
        }
        // The wrapper reads shareListener when a result arrives rather than capturing it when the
        // buttons are bound.
        val listener = object : ShareResultListener {
            override fun onResult(result: Result) {
                shareListener?.onResult(result)
            }
        }
        val clickListener = View.OnClickListener {
            // true means the provider started the share. false means it declined, or no provider
            // is registered, since null == true is false. null means an unknown view id, which
            // reports nothing.
            val isShared = when (it.id) {
                R.id.shareWechat -> {
                    SocialManager.getShareProvider(SocialProvider.Platform.WeChat)?.share(SocialProvider.Platform.ShareTarget.Session, shareContent, listener) == true
                }
                R.id.shareMoment -> {
                    SocialManager.getShareProvider(SocialProvider.Platform.WeChat)?.share(SocialProvider.Platform.ShareTarget.Timeline, shareContent, listener) == true
                }
                R.id.shareQQ -> {
                    // QQ shares go through shareFragment with this fragment as host, unlike
                    // WeChat, which uses share.
                    SocialManager.getShareProvider(SocialProvider.Platform.QQ)?.shareFragment(this, SocialProvider.Platform.ShareTarget.Session, shareContent, listener) == true
                }
                R.id.shareQZone -> {
                    SocialManager.getShareProvider(SocialProvider.Platform.QQ)?.shareFragment(this, SocialProvider.Platform.ShareTarget.Timeline, shareContent, listener) == true
                }
                else -> null
            }
            if (isShared == false) {
                // Only a share that never started is reported here; a started one reports through listener.
                shareListener?.onResult(Result(Result.ResultCode.Cancel))
            }
            // Every platform tap dismisses the sheet, whatever the outcome.
            dismiss()
        }
        shareWechat.setOnClickListener(clickListener)
        shareMoment.setOnClickListener(clickListener)
        shareQQ.setOnClickListener(clickListener)
        shareQZone.setOnClickListener(clickListener)
    }

    private fun dismissWithCancel() {
        shareListener?.onResult(Result(Result.ResultCode.Cancel))
        dismiss()
    }

    companion object {

        /**
         * Content and listener live only in fields, not in the fragment's arguments Bundle.
         */
        fun create(content: ShareContent, listener: ShareResultListener?): ShareDialogFragment {
            return ShareDialogFragment().apply {
                shareListener = listener
                shareContent = content
            }
        }
    }

}
