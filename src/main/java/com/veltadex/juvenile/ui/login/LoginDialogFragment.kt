/*
 * Shows a login dialog with an event banner, a WeChat button, a link to a phone-number login
 * dialog and a tappable agreement text. initViews wires the views once the activity exists, gets a
 * LoginViewModel scoped to this fragment and observes its LiveData. Login responses drive the
 * loading overlay, analytics events and toasts. A successful one stores the session, posts
 * RESULT_OK and dismisses, while the close button posts RESULT_CANCELED. Non-dialog fragments in
 * the same manager are paused while this dialog is up and resumed on dismiss.
 */
package com.veltadex.juvenile.ui.login

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.veltadex.juvenile.AppResources.ViewIds
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.saveSession
import com.veltadex.juvenile.data.EventRepository
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.config.ApiConfig
import com.veltadex.juvenile.ui.slideguide.ClickableLinkSpan
import com.veltadex.juvenile.ui.slideguide.ImageLoader
import com.veltadex.juvenile.ui.slideguide.RoundedCornerTransform
import com.veltadex.juvenile.ui.widget.LoadingView

class LoginDialogFragment : ActionDialogFragment() {
    private lateinit var viewModel: LoginViewModel
    /**
     * Stays -1 until WeChat login is tapped. loginModeOf turns it into the analytics label.
     */
    private var loginMode = -1 // button id
    /**
     * Analytics start_type, set only in showWithAction; when shown another way, calling toString
     * on null sends the string "null".
     */
    private var startSource: String? = null

    /**
     * The transparent window background lets the layout draw its own shape, at full width with
     * height fitted to the content.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_event_login, container, false)
    }

    /**
     * Neither an outside tap nor, with the flag below, back press cancels the dialog, so
     * cancelling comes only from the close button's explicit onCancel call.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(false)
            // Set on the fragment, which applies its own flag to the dialog once it is shown.
            this@LoginDialogFragment.isCancelable = false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        pauseOtherFragments()
    }

    /**
     * Reached from the close button, since the dialog itself cannot be cancelled.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        actionResult.value = Activity.RESULT_CANCELED
    }

    /**
     * Runs on every dismiss, after success and cancel alike, undoing pauseOtherFragments.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        resumeOtherFragments()
    }

    private fun initViews() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        loginMode = -1

        // Calls onCancel by hand so observers receive RESULT_CANCELED before the dialog closes.
        requireView().findViewById<ImageView>(ViewIds.close).setOnClickListener {
            onCancel(requireDialog())
            dismiss()
        }

        // Opens the phone-number dialog as a child. Only its RESULT_OK is forwarded, and that also
        // closes this dialog; its cancel leaves this one open.
        requireView().findViewById<TextView>(ViewIds.showMobile).setOnClickListener {
            LoginDialogFragment2.newInstance().apply {
                actionResult.removeObservers(this@LoginDialogFragment.viewLifecycleOwner)
                actionResult.observe(this@LoginDialogFragment.viewLifecycleOwner, Observer {
                    if (it == Activity.RESULT_OK) {
                        this@LoginDialogFragment.actionResult.value = it
                        this@LoginDialogFragment.dismiss()
                    }
                })
            }.showWithAction(childFragmentManager)
        }

        // Records the button so later login events carry a login_mode; the outcome arrives through
        // loginResult.
        requireView().findViewById<ImageView>(ViewIds.loginWechat).setOnClickListener {
            viewModel.loginWithWeChat()
            loginMode = R.id.loginWechat
        }

        view?.findViewById<ImageView>(R.id.eventBanner)?.let { imageView ->
            val activeEvent = EventRepository.filterEvents { it.isActive && it.isShowPopUp && it.popUpImage != null }.firstOrNull()
            activeEvent?.let {
                // 加载封面图片
                val radius = dpToPx(context!!, 10f)
                ImageLoader.with(this)
                        .load(it.popUpImage)
                        .transform(RoundedCornerTransform(radius, 0, RoundedCornerTransform.CornerType.TOP))
                        .into(imageView)
            }
        }

        setupContractText()

        observeViewModel()
    }

    private fun setupContractText() {
        val contractText = requireView().findViewById<TextView>(ViewIds.contract).text
        val spannable = SpannableStringBuilder(contractText)
        val clickSpanColor = ContextCompat.getColor(context!!, R.color.colorAccent)

        // indexOf gives -1 when a keyword is absent, and that span is then skipped.
        val userProtocol = requireView().findViewById<TextView>(ViewIds.contract).text.indexOf("用户协议")
        val privacyPolicy = requireView().findViewById<TextView>(ViewIds.contract).text.indexOf("隐私政策")
        if (userProtocol != -1) {
            // Each keyword is four characters, so the span runs from start to start + 4; for
            // example, a keyword at index 6 covers 6 to 10. The page URL is the current config's
            // baseUrl followed by the file name.
            spannable.setSpan(ClickableLinkSpan(color = clickSpanColor, onClick = {
                PrivacyFragment.newInstance("用户协议", ApiConfig.getCurrentConfig().baseUrl + "agreement.html").launchInHost(it.context)
            }), userProtocol, userProtocol + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (privacyPolicy != -1) {
            spannable.setSpan(ClickableLinkSpan(color = clickSpanColor, onClick = {
                PrivacyFragment.newInstance("隐私政策", ApiConfig.getCurrentConfig().baseUrl + "privacy.html").launchInHost(it.context)
            }), privacyPolicy, privacyPolicy + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // LinkMovementMethod routes taps to the spans, and the transparent highlight hides the
        // press colour on a link.
        requireView().findViewById<TextView>(ViewIds.contract).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }.setText(spannable, TextView.BufferType.SPANNABLE)
        requireView().findViewById<TextView>(ViewIds.contract).highlightColor = Color.TRANSPARENT
    }

    private fun observeViewModel() {
        // Only errors from the SMS-code request surface here, as a toast.
        viewModel.smsCodeResult.observe(viewLifecycleOwner, Observer { response ->
            response.error?.let {
                showToast(this@LoginDialogFragment, it.message, Toast.LENGTH_SHORT)
            }
        })
        // Every status other than Loading hides the overlay, so it stays up only while a request
        // is in flight; blockTouches stops taps meanwhile.
        viewModel.loginResult.observe(viewLifecycleOwner, Observer { response ->
            if (response.status == ApiResponse.ResponseStatus.Loading) {
                showLoading()
            } else {
                hideLoading()
            }

            // A failed login logs a fail event with the start source and the label loginModeOf
            // derives from loginMode, then shows the error message.
            response.error?.let {
                AnalyticsManager.getOrCreate(context!!).dispatchEvent("click_login_button",
                    listOf("login_type" to "fail", "start_type" to startSource.toString(),
                        "login_mode" to LoginDialogFragment2.loginModeOf(loginMode)))
                showToast(this@LoginDialogFragment, it.message, Toast.LENGTH_SHORT)
            }

            // The session is saved only when data is present, but the success event, toast,
            // RESULT_OK and dismiss follow either way.
            if (response.status == ApiResponse.ResponseStatus.Success) {
                response.data?.let {
                    it.saveSession(context!!)
                }
                AnalyticsManager.getOrCreate(context!!).dispatchEvent("click_login_button",
                    listOf("login_type" to "success", "start_type" to startSource.toString(),
                        "login_mode" to LoginDialogFragment2.loginModeOf(loginMode)))
                showToast(this@LoginDialogFragment, R.string.info_login_success, Toast.LENGTH_SHORT)
                actionResult.value = Activity.RESULT_OK
                dismiss()
            }
        })
    }

    private fun showLoading() {
        requireView().findViewById<LoadingView>(ViewIds.progressBar).show(blockTouches = true)
    }

    private fun hideLoading() {
        requireView().findViewById<LoadingView>(ViewIds.progressBar).hide()
    }

    /**
     * Returns early while this dialog is showing. Otherwise it closes any phone-number dialogs in
     * the fragment tree and adds this one under the fixed tag "login"; the tag argument is not
     * used.
     */
    override fun showWithAction(fragmentManager: FragmentManager, tag: String?) {
        if (dialog?.isShowing == true) return
        dismissNestedLoginDialogs(fragmentManager)
        startSource = "invite_activity"
        show(fragmentManager, "login")
    }

    /**
     * Walks child fragment managers depth first, but does not descend into a LoginDialogFragment2
     * it dismisses.
     */
    private fun dismissNestedLoginDialogs(fragmentManager: FragmentManager) {
        fragmentManager.fragments.forEach {
            if (it is LoginDialogFragment2) {
                it.dismiss()
            } else {
                dismissNestedLoginDialogs(it.childFragmentManager)
            }
        }
    }

    /**
     * Calls onPause directly on each non-dialog fragment in the same manager while this dialog is
     * up.
     */
    private fun pauseOtherFragments() {
        fragmentManager?.fragments?.filterNot { it is DialogFragment }?.forEach {
            it.onPause()
        }
    }

    private fun resumeOtherFragments() {
        fragmentManager?.fragments?.filterNot { it is DialogFragment }?.forEach {
            it.onResume()
        }
    }

    companion object {
        /**
         * Returns this banner dialog only when an active pop-up event with an image exists, and
         * LoginDialogFragment2 otherwise; callers get the ActionDialogFragment type either way.
         */
        fun newInstance(): ActionDialogFragment {
            val activeEvent = EventRepository.filterEvents {
                it.isActive && it.isShowPopUp && it.popUpImage != null
            }.firstOrNull()
            return if (activeEvent != null) {
                LoginDialogFragment()
            } else {
                LoginDialogFragment2()
            }
        }
    }
}
