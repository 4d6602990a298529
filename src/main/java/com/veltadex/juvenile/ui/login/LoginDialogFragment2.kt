/*
 * Shows a full-screen login dialog with a primary panel and a mobile panel, where the user asks
 * for an SMS or voice captcha and logs in with it, or taps the WeChat button. setupViews wires
 * every control once the activity is created; it also pauses the non-dialog fragments of the same
 * manager, and onDismiss resumes them. Taps call LoginViewModel, and the observers of its
 * smsCodeResult and loginResult show errors, toggle the loading view, send analytics events and
 * set actionResult before dismissing. A 60-second CountDownTimer works with the captchaSent flag
 * to gate the captcha button. showWithAction first closes other LoginDialogFragment2 instances in
 * the fragment tree, then shows this one under the tag "login".
 */
package com.veltadex.juvenile.ui.login

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.data.EventRepository
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.base.hideKeyboard
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.config.ApiConfig
import com.veltadex.juvenile.ui.slideguide.ClickableLinkSpan
import com.veltadex.juvenile.ui.slideguide.ImageLoader
import com.veltadex.juvenile.ui.slideguide.RoundedCornerTransform
import com.veltadex.juvenile.ui.widget.LoadingView

/**
 * Open subclass of ActionDialogFragment; it writes its outcome to the inherited actionResult and
 * overrides showWithAction.
 */
open class LoginDialogFragment2 : ActionDialogFragment() {

    /**
     * Created in setupViews, so using it before onActivityCreated throws because the property is
     * lateinit; onDestroyView cancels it.
     */
    private lateinit var codeTimer: CountDownTimer

    /**
     * True from a getCaptcha tap until the timer finishes or the SMS request fails; while true,
     * updateButtonStates keeps getCaptcha disabled whatever is typed.
     */
    private var captchaSent = false

    private lateinit var viewModel: LoginViewModel

    /**
     * Stays -1 until a login control is tapped, then holds that control's view id; loginModeOf
     * turns it into the analytics label.
     */
    private var loginMode = -1

    /**
     * Set by showWithAction and sent through toString, so a null value is reported as the text
     * "null".
     */
    private var startType: String? = null

    /**
     * Read from the arguments; when true the dialog opens straight on the mobile panel and back
     * cancels instead of switching panels.
     */
    private var eventStyle = false

    override fun onStart() {
        super.onStart()
        // A transparent window background and a match-parent size let the inflated layout draw its
        // own frame across the whole screen.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Read here, before setupViews runs from onActivityCreated, so the back handler and the
        // panel choice see the final value.
        eventStyle = arguments?.getBoolean(ARG_EVENT_STYLE, false) ?: false
        return inflater.inflate(R.layout.dialog_login, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(false)
            // Set on the fragment, which applies its own flag to the dialog once it is shown.
            this@LoginDialogFragment2.isCancelable = false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // setupViews relies on requireView, which is available because onCreateView returned the
        // inflated layout.
        setupViews()
        pauseParentFragments()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // dismiss() alone does not reach this method, so the close, skip and back handlers call
        // onCancel explicitly to record RESULT_CANCELED.
        actionResult.value = Activity.RESULT_CANCELED
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // requireView throws once the view is gone; the try block swallows that so
        // resumeParentFragments still runs.
        try {
            requireView().findViewById<EditText>(R.id.mobileNumber).setText("")
            requireView().findViewById<EditText>(R.id.captcha).setText("")
        } catch (ignored: Exception) { }
        resumeParentFragments()
    }

    private fun setupViews() {
        captchaSent = false
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // The ViewModel is scoped to this fragment, so both observers and all taps share one
        // instance.
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)

        loginMode = -1

        requireView().findViewById<ImageView>(R.id.close).setOnClickListener { view ->
            onCancel(requireDialog())
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.skip).setOnClickListener { view ->
            onCancel(requireDialog())
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.back).setOnClickListener { view ->
            if (eventStyle) {
                onCancel(requireDialog())
                dismiss()
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.mobileContainer).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.primaryContainer).visibility = View.VISIBLE
                view.context.hideKeyboard(requireView().findViewById<EditText>(R.id.mobileNumber))
                view.context.hideKeyboard(requireView().findViewById<EditText>(R.id.captcha))
            }
        }

        requireView().findViewById<TextView>(R.id.showMobile).setOnClickListener { view ->
            requireView().findViewById<ConstraintLayout>(R.id.mobileContainer).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.primaryContainer).visibility = View.GONE
        }

        // 60000 ms in 1000 ms ticks. With 45300 ms left, seconds = 45 by integer division, the
        // label shows 45, and since 45300 <= 50000 the voice captcha row appears.
        codeTimer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                // Also called directly by the SMS error observer, which resets the button without
                // waiting out the countdown.
                requireView().findViewById<TextView>(R.id.getCaptcha).isEnabled = true
                requireView().findViewById<TextView>(R.id.getCaptcha).setText(R.string.login_hint_get_code)
                captchaSent = false
            }

            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                requireView().findViewById<TextView>(R.id.getCaptcha).text = "${seconds}s后重试"
                // Offer the voice captcha once 10 seconds have passed
                if (millisUntilFinished <= 50000) {
                    requireView().findViewById<LinearLayout>(R.id.voiceCaptchaContainer).visibility = View.VISIBLE
                }
            }
        }

        requireView().findViewById<TextView>(R.id.getCaptcha).setOnClickListener {
            if (requireView().findViewById<EditText>(R.id.mobileNumber).text.isNotBlank()) {
                // Cancelling before starting restarts the countdown at 60 seconds even if one is
                // already running.
                codeTimer.cancel()
                codeTimer.start()
                it.isEnabled = false
                captchaSent = true

                viewModel.sendSmsCode(requireView().findViewById<EditText>(R.id.mobileNumber).text.trim().toString())
            } else {
                showToast(this@LoginDialogFragment2, R.string.error_mobile_number_empty, Toast.LENGTH_SHORT)
            }
        }

        // Confirms in an AlertDialog, then calls sendSmsCode with the extra "ring" argument;
        // unlike getCaptcha it neither restarts the timer nor sets captchaSent.
        requireView().findViewById<TextView>(R.id.getVoiceCaptcha).setOnClickListener { view ->
            if (requireView().findViewById<EditText>(R.id.mobileNumber).text.isNotBlank()) {
                view.context.let {
                    AlertDialog.Builder(it)
                        .setTitle(R.string.login_voice_captcha_dialog_title)
                        .setMessage(R.string.login_voice_captcha_dialog_content)
                        .setPositiveButton(R.string.login_voice_captcha_dialog_confirm, { _, _ ->
                            viewModel.sendSmsCode(requireView().findViewById<EditText>(R.id.mobileNumber).text.trim().toString(), "ring")
                        })
                        .show()
                }
            } else {
                showToast(this@LoginDialogFragment2, R.string.error_mobile_number_empty, Toast.LENGTH_SHORT)
            }
        }

        // One textWatcher instance serves both fields; removing it before adding keeps a repeat of
        // setupViews from attaching it twice to the same EditText.
        requireView().findViewById<EditText>(R.id.mobileNumber).removeTextChangedListener(textWatcher)
        requireView().findViewById<EditText>(R.id.mobileNumber).addTextChangedListener(textWatcher)
        requireView().findViewById<EditText>(R.id.captcha).removeTextChangedListener(textWatcher)
        requireView().findViewById<EditText>(R.id.captcha).addTextChangedListener(textWatcher)

        // No length check here; the button's enabled state comes from updateButtonStates. The
        // tapped id is stored so the login observer can report the mode.
        requireView().findViewById<TextView>(R.id.login).setOnClickListener { view ->
            viewModel.loginWithCaptcha(
                requireView().findViewById<EditText>(R.id.mobileNumber).text.trim().toString(),
                requireView().findViewById<EditText>(R.id.captcha).text.trim().toString()
            )
            loginMode = view.id
        }

        requireView().findViewById<EditText>(R.id.mobileNumber).requestFocus()

        requireView().findViewById<ImageView>(R.id.loginWechat).setOnClickListener { view ->
            viewModel.loginWithWeChat()
            loginMode = view.id
        }

        // The banner loads only when the layout has an eventBanner view and the active event has a
        // popUpImage; only the top corners are rounded, by 10 dp.
        val bannerImageView = view?.findViewById<ImageView>(R.id.eventBanner)
        val eventBanner = EventRepository.findActiveEvent()
        if (bannerImageView != null && eventBanner?.popUpImage != null) {
            val context = requireContext()
            ImageLoader.with(this)
                .load(eventBanner.popUpImage)
                .transform(RoundedCornerTransform(context.dpToPx(10f), 0, RoundedCornerTransform.CornerType.TOP))
                .into(bannerImageView)
        }

        if (eventStyle) {
            requireView().findViewById<ConstraintLayout>(R.id.primaryContainer).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.mobileContainer).visibility = View.VISIBLE
        }

        setupContractText()

        observeViewModel()
    }

    /**
     * Finds each fixed phrase in the contract text and wraps it in a ClickableLinkSpan tinted with
     * colorAccent that opens PrivacyFragment on the config base URL plus a page name. Each phrase
     * is four characters, so index + 4 covers exactly it; a phrase that is absent gets no span.
     */
    private fun setupContractText() {
        val contractText: Spannable = SpannableStringBuilder(requireView().findViewById<TextView>(R.id.contract).text)
        val spanColor = ContextCompat.getColor(requireContext(), R.color.colorAccent)
        val agreementIndex = requireView().findViewById<TextView>(R.id.contract).text.indexOf("用户协议")
        val privacyIndex = requireView().findViewById<TextView>(R.id.contract).text.indexOf("隐私政策")
        if (agreementIndex != -1) {
            contractText.setSpan(ClickableLinkSpan(spanColor) { view ->
                PrivacyFragment.newInstance("用户协议", ApiConfig.getCurrentConfig().baseUrl + "agreement.html")
                    .launchInHost(view.context)
            }, agreementIndex, agreementIndex + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (privacyIndex != -1) {
            contractText.setSpan(ClickableLinkSpan(spanColor) { view ->
                PrivacyFragment.newInstance("隐私政策", ApiConfig.getCurrentConfig().baseUrl + "privacy.html")
                    .launchInHost(view.context)
            }, privacyIndex, privacyIndex + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // LinkMovementMethod lets the spans receive clicks, and the transparent highlight hides
        // the tap highlight.
        requireView().findViewById<TextView>(R.id.contract).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.contract).setText(contractText, TextView.BufferType.SPANNABLE)
        requireView().findViewById<TextView>(R.id.contract).highlightColor = Color.TRANSPARENT
    }

    /**
     * Only afterTextChanged does work, so every edit to either field re-evaluates both buttons.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            updateButtonStates()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

    }

    /**
     * Lengths count the untrimmed text. With an 11-character number and a 5-character captcha,
     * login stays disabled until the sixth captcha character; getCaptcha needs at least 11
     * characters and captchaSent false.
     */
    private fun updateButtonStates() {
        val enabled = requireView().findViewById<EditText>(R.id.mobileNumber).text.isNotBlank()
            && requireView().findViewById<EditText>(R.id.captcha).text.isNotBlank()
            && requireView().findViewById<EditText>(R.id.mobileNumber).text.length >= 11
            && requireView().findViewById<EditText>(R.id.captcha).text.length >= 6
        requireView().findViewById<TextView>(R.id.login).isEnabled = enabled

        requireView().findViewById<TextView>(R.id.getCaptcha).isEnabled = requireView().findViewById<EditText>(R.id.mobileNumber).text.isNotBlank()
            && requireView().findViewById<EditText>(R.id.mobileNumber).text.length >= 11
            && !captchaSent
    }

    private fun observeViewModel() {
        // Both observers are tied to viewLifecycleOwner, so they stop delivering when the view is
        // destroyed.
        viewModel.smsCodeResult.observe(viewLifecycleOwner, Observer { response ->
            response.error?.let {
                showToast(this@LoginDialogFragment2, it.message, Toast.LENGTH_SHORT)
                // After a failed request the countdown stops, and onFinish re-enables the button
                // and clears captchaSent at once.
                codeTimer.cancel()
                codeTimer.onFinish()
            }
        })

        viewModel.loginResult.observe(viewLifecycleOwner, Observer { response ->
            if (response.status == ApiResponse.ResponseStatus.Loading) {
                showLoading()
            } else {
                hideLoading()
            }
            // A failed login is logged as "fail" with the start type and mode, then the error is
            // shown.
            response.error?.let { error ->
                AnalyticsManager.getOrCreate(context!!).dispatchEvent(
                    "click_login_button",
                    listOf(
                        "login_type" to "fail",
                        "start_type" to startType.toString(),
                        "login_mode" to loginModeOf(loginMode)
                    )
                )
                showError(error, context)
            }
            // On success the result becomes RESULT_OK before dismiss, whose onDismiss clears both
            // fields and resumes the paused fragments.
            if (response.status == ApiResponse.ResponseStatus.Success) {
                AnalyticsManager.getOrCreate(context!!).dispatchEvent(
                    "click_login_button",
                    listOf(
                        "login_type" to "success",
                        "start_type" to startType.toString(),
                        "login_mode" to loginModeOf(loginMode)
                    )
                )
                showToast(this@LoginDialogFragment2, R.string.info_login_success, Toast.LENGTH_SHORT)
                actionResult.value = Activity.RESULT_OK
                dismiss()
            }
        })
    }

    private fun showLoading() {
        requireView().findViewById<LoadingView>(R.id.progressBar).show(true)
    }

    private fun hideLoading() {
        requireView().findViewById<LoadingView>(R.id.progressBar).hide()
    }

    /**
     * Returns early if this instance's dialog is already showing; otherwise any
     * LoginDialogFragment2 in the tree is dismissed first.
     */
    override fun showWithAction(fragmentManager: FragmentManager, startType: String?) {
        dialog?.apply {
            if (isShowing) {
                return
            }
        }
        dismissLoginDialogs(fragmentManager)

        // Event-style instances always report "invite_activity", whatever startType the caller
        // passes.
        if (arguments?.getBoolean(ARG_EVENT_STYLE) == true) {
            this.startType = "invite_activity"
        } else {
            this.startType = startType
        }

        show(fragmentManager, "login")
    }

    /**
     * Searches depth-first through child fragment managers, but not inside the children of a
     * LoginDialogFragment2, which is dismissed instead.
     */
    private fun dismissLoginDialogs(fragmentManager: FragmentManager) {
        for (fragment in fragmentManager.fragments) {
            if (fragment is LoginDialogFragment2) {
                fragment.dismiss()
            } else {
                dismissLoginDialogs(fragment.childFragmentManager)
            }
        }
    }

    /**
     * Calls onPause directly on each non-dialog fragment in the same manager; a null manager
     * pauses nothing. resumeParentFragments mirrors this with onResume.
     */
    private fun pauseParentFragments() {
        fragmentManager?.fragments?.forEach {
            if (it !is DialogFragment) {
                it.onPause()
            }
        }
    }

    private fun resumeParentFragments() {
        fragmentManager?.fragments?.forEach {
            if (it !is DialogFragment) {
                it.onResume()
            }
        }
    }

    // The countdown goes on while the app is left to read the code, and ends with the view.
    override fun onDestroyView() {
        super.onDestroyView()
        codeTimer.cancel()
    }

    companion object {

        const val ARG_EVENT_STYLE = "event_style"

        /**
         * Has no arguments, so eventStyle reads as false.
         */
        fun newInstance(): LoginDialogFragment2 {
            return LoginDialogFragment2()
        }

        /**
         * Sets ARG_EVENT_STYLE, which selects the mobile panel on open and the "invite_activity"
         * start type.
         */
        fun newEventInstance(): LoginDialogFragment2 {
            return newInstance().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_EVENT_STYLE, true)
                }
            }
        }

        /**
         * Only loginWechat maps to "wechat"; every other id, including R.id.login and the initial
         * -1, gives "phonenum".
         */
        fun loginModeOf(viewId: Int): String {
            return when (viewId) {
                R.id.loginWechat -> "wechat"
                else -> "phonenum"
            }
        }
    }
}
