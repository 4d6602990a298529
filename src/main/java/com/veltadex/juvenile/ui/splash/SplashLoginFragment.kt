/*
 * Drives a splash screen that plays an intro video and then offers SMS-code or WeChat login before
 * moving on to the home screen. initViews wires the clicks, the 60-second resend timer, the text
 * watchers and the contract links. It then subscribes to LoginViewModel results and starts the
 * SplashViewModel tasks. onStart schedules the video unless the intro has already played, and
 * onStop cancels the timer and playback. Skip, close and a successful login all end in
 * completeSplash, which replaces this screen with HomeFragment and may open an event page using
 * the clipboard text.
 */
package com.veltadex.juvenile.ui.splash

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProviders

import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.saveSession
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.EventRepository
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.config.ApiConfig
import com.veltadex.juvenile.ui.home.HomeFragment
import com.veltadex.juvenile.ui.login.LoginViewModel
import com.veltadex.juvenile.ui.login.PrivacyFragment
import com.veltadex.juvenile.ui.slideguide.ClickableLinkSpan
import com.veltadex.juvenile.ui.web.BrowserFragment

import kotlinx.android.synthetic.main.fragment_splash_login.*

class SplashLoginFragment : BaseFragment() {

    companion object {
        fun newInstance() = SplashLoginFragment()
    }

    // Set to true only when the fade-in animation ends; onStart uses it to choose between
    // replaying the video and showing the static background.
    private var introPlayed = false
    // True from a send click until the timer finishes or the send fails; while it is true,
    // updateLoginButtons keeps getCaptcha disabled.
    private var captchaCounting = false
    // Created in initViews; onStop cancels it, so initViews must have run before the fragment
    // stops.
    private lateinit var codeTimer: CountDownTimer
    private lateinit var loginViewModel: LoginViewModel
    private lateinit var splashViewModel: SplashViewModel

    override fun getLayoutRes(): Int = R.layout.fragment_splash_login

    override fun initViews() {
        // Resetting both flags here means a recreated view replays the intro and starts with the
        // resend button unlocked.
        introPlayed = false
        captchaCounting = false
        // The window pans for the keyboard during the intro; onAnimationEnd switches it to resize
        // once the fade-in is done.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        splashViewModel = ViewModelProviders.of(this).get(SplashViewModel::class.java)
        skip.setOnClickListener {
            AnalyticsManager.getOrCreate(it.context).dispatchEvent("click_skip_button", emptyMap())
            completeSplash()
        }
        close.setOnClickListener {
            AnalyticsManager.getOrCreate(it.context).dispatchEvent("click_skip_button", emptyMap())
            completeSplash()
        }
        back.setOnClickListener {
            mobileContainer.visibility = View.GONE
            primaryContainer.visibility = View.VISIBLE
        }
        showMobile.setOnClickListener {
            mobileContainer.visibility = View.VISIBLE
            primaryContainer.visibility = View.GONE
        }
        // Counts 60 seconds in 1-second ticks; for example, with 45,300 ms left the label reads
        // 45s, because integer division drops the remainder.
        codeTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onFinish() {
                getCaptcha.isEnabled = true
                getCaptcha.setText(R.string.login_hint_get_code)
                captchaCounting = false
            }

            override fun onTick(millisUntilFinished: Long) {
                val second = millisUntilFinished / 1000
                getCaptcha.text = "${second}s后重试"

                // 前十秒内, 不显示语音验证码
                if (millisUntilFinished <= 60 * 1000 - 10 * 1000) {
                    voiceCaptchaContainer.visibility = View.VISIBLE
                }
            }
        }
        // Cancel-then-start restarts the countdown from a full 60 seconds. Disabling the view and
        // setting captchaCounting stops the text watcher from enabling it again.
        getCaptcha.setOnClickListener {
            val mobileNumber = mobileNumber.text
            if (mobileNumber.isNotBlank()) {
                codeTimer.cancel()
                codeTimer.start()
                it.isEnabled = false
                captchaCounting = true
                loginViewModel.sendSmsCode(mobileNumber.trim().toString())
            } else {
                showToast(R.string.error_mobile_number_empty, Toast.LENGTH_SHORT)
            }
        }
        // The voice path asks for confirmation and sends with the "ring" type, but it does not
        // start codeTimer or change captchaCounting.
        getVoiceCaptcha.setOnClickListener {
            val mobileNumber = mobileNumber.text
            if (mobileNumber.isNotBlank()) {
                AlertDialog.Builder(it.context)
                    .setTitle(R.string.login_voice_captcha_dialog_title)
                    .setMessage(R.string.login_voice_captcha_dialog_content)
                    .setPositiveButton(R.string.login_voice_captcha_dialog_confirm) { _, _ ->
                        loginViewModel.sendSmsCode(mobileNumber.trim().toString(), "ring")
                    }
                    .show()
            } else {
                showToast(R.string.error_mobile_number_empty, Toast.LENGTH_SHORT)
            }
        }
        // Removing the watcher before adding it keeps exactly one registration per field if
        // initViews runs again on the same views.
        mobileNumber.removeTextChangedListener(textWatcher)
        mobileNumber.addTextChangedListener(textWatcher)
        captcha.removeTextChangedListener(textWatcher)
        captcha.addTextChangedListener(textWatcher)
        // Sends trimmed values; whether the button can be pressed is decided only by
        // updateLoginButtons.
        login.setOnClickListener {
            val mobileNumber = mobileNumber.text.trim().toString()
            val captcha = captcha.text.trim().toString()
            loginViewModel.loginWithCaptcha(mobileNumber, captcha)
        }
        loginWechat.setOnClickListener {
            loginViewModel.loginWithWeChat()
        }
        mobileNumber.requestFocus()

        setupContractText()

        observeViewModels()

        // Runs after the observers are registered and needs a non-null context, so it must not be
        // called after the fragment detaches.
        splashViewModel.startTasks(context!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.setOnApplyWindowInsetsListener(view, ConsumeInsetsListener)
    }

    private object ConsumeInsetsListener : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // Consume the system window insets.
            return insets.consumeSystemWindowInsets()
        }
    }

    // Waits one second before playing; startVideo checks isResumed again, so a stop before the
    // delay fires leaves the video idle.
    override fun onStart() {
        super.onStart()
        if (!introPlayed) {
            videoView.setBackgroundColor(Color.TRANSPARENT)
            rootView.postDelayed({ startVideo() }, 1000)
        } else {
            videoView.setBackgroundResource(R.drawable.bg_splash_login)
        }
    }

    // Stops the countdown and puts the button label back, then recalculates the enabled state with
    // captchaCounting already false.
    override fun onStop() {
        super.onStop()
        codeTimer.cancel()
        captchaCounting = false
        getCaptcha.setText(R.string.login_hint_get_code)
        updateLoginButtons()
        stopVideo()
    }

    private fun setupContractText() {
        // Builds clickable spans over the two marker phrases in the contract text. Each span is 4
        // characters long, which matches the length of each searched phrase. A phrase that is
        // missing (indexOf gives -1) gets no span.
        val builder = SpannableStringBuilder(contract.text)
        val context = context!!
        val color = ContextCompat.getColor(context, R.color.colorAccent)
        val userAgreementStart = contract.text.indexOf("用户协议")
        val privacyStart = contract.text.indexOf("隐私政策")
        if (userAgreementStart != -1) {
            builder.setSpan(
                ClickableLinkSpan(color) {
                    // The base URL is read from ApiConfig when the link is clicked, not when the
                    // span is built.
                    PrivacyFragment.newInstance("用户协议", ApiConfig.getCurrentConfig().baseUrl + "agreement.html").launchInHost(it.context)
                },
                userAgreementStart, userAgreementStart + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        if (privacyStart != -1) {
            builder.setSpan(
                ClickableLinkSpan(color) {
                    PrivacyFragment.newInstance("隐私政策", ApiConfig.getCurrentConfig().baseUrl + "privacy.html").launchInHost(it.context)
                },
                privacyStart, privacyStart + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // ClickableSpan needs LinkMovementMethod to receive taps; the transparent highlight hides
        // the press highlight.
        contract.movementMethod = LinkMovementMethod.getInstance()
        contract.setText(builder, TextView.BufferType.SPANNABLE)
        contract.highlightColor = Color.TRANSPARENT
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            updateLoginButtons()
        }
    }

    // Login needs at least 11 characters in the number and at least 6 in the code, and neither can
    // be all whitespace. For example, an 11-digit number with a 5-character code leaves login
    // disabled, while getCaptcha is enabled unless a countdown is running.
    private fun updateLoginButtons() {
        login.isEnabled = mobileNumber.text.isNotBlank() &&
                captcha.text.isNotBlank() &&
                mobileNumber.text.length >= 11 &&
                captcha.text.length >= 6
        getCaptcha.isEnabled = mobileNumber.text.isNotBlank() && mobileNumber.text.length >= 11 && !captchaCounting
    }

    private fun observeViewModels() {
        // On a send error, calling onFinish directly after cancel restores the label and the
        // captchaCounting flag at once instead of waiting out the 60 seconds.
        loginViewModel.smsCodeResult.observe(viewLifecycleOwner) { apiResponse ->
            if (apiResponse.error != null) {
                showToast(apiResponse.error.message, Toast.LENGTH_SHORT)
                codeTimer.cancel()
                codeTimer.onFinish()
            }
        }
        // Loading shows the progress bar and every other status hides it, so each emission updates
        // the bar.
        loginViewModel.loginResult.observe(viewLifecycleOwner) { apiResponse ->
            if (apiResponse.status == ApiResponse.ResponseStatus.Loading) {
                showLoading()
            } else {
                hideLoading()
            }
            if (apiResponse.error != null) {
                val context = context!!
                AnalyticsManager.getOrCreate(context).dispatchEvent("click_login_button", mapOf("login_type" to "fail", "start_type" to "splash_button"))
                showToast(apiResponse.error.message, Toast.LENGTH_SHORT)
            }
            if (apiResponse.status == ApiResponse.ResponseStatus.Success) {
                // The session is saved before analytics and navigation; when data is null, saving
                // is skipped but the splash still completes.
                apiResponse.data?.let {
                    it.saveSession(context!!)
                }
                val context = context!!
                AnalyticsManager.getOrCreate(context).dispatchEvent("click_login_button", mapOf("login_type" to "success", "start_type" to "splash_button"))
                showToast(R.string.info_login_success, Toast.LENGTH_SHORT)
                completeSplash()
            }
        }
    }

    private fun showLoading() {
        progressBar.show(true)
    }

    private fun hideLoading() {
        progressBar.hide()
    }

    // Returns early when the fragment is not resumed or the video is already playing, so repeated
    // onStart posts cannot restart playback.
    private fun startVideo() {
        if (!isResumed) {
            return
        }
        if (videoView.isPlaying) {
            return
        }
        context?.let {
            // When the first video frame renders, the static background is hidden and fadeGroup
            // fades from 0 to 1 over 500 ms after a 600 ms delay. Returning true marks only that
            // info event as handled.
            videoView.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    splashBackground.visibility = View.GONE
                    fadeGroup.visibility = View.VISIBLE
                    fadeGroup.alpha = 0.0f
                    val animatorListener = object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            if (isResumed) {
                                // Raises the alpha slightly when the delayed animation actually
                                // begins, but only while the fragment is resumed.
                                fadeGroup.alpha = 0.1f
                            }
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            introPlayed = true
                            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                        }
                    }
                    fadeGroup.animate().alpha(1.0f).setDuration(500).setStartDelay(600).setListener(
                        animatorListener
                    ).start()
                    return@setOnInfoListener true
                }
                return@setOnInfoListener false
            }
            // The android.resource URI combines the package name with the raw resource id of the
            // bundled animation.
            videoView.setVideoURI(Uri.parse("android.resource://" + it.packageName + "/" + R.raw.splash_login_animation))
            videoView.start()
        }
    }

    private fun stopVideo() {
        videoView.stopPlayback()
    }

    private fun completeSplash() {
        // Sets the static background so the last video frame is covered during the transition.
        videoView.setBackgroundResource(R.drawable.bg_splash_login)

        sharedViewModel?.requestTransaction(HomeFragment.newInstance(), addToBackStack = false)
        // Navigation has already been requested at this point; without a context the method
        // returns without saving the guide flag or checking the clipboard.
        val context = context ?: return
        context.getDefaultPrefs().edit {
            putBoolean(PreferenceKey.SPLASH_LOGIN_GUIDE.name, true)
        }
        val event = EventRepository.findActiveEvent()
        // Only a logged-in user with an active event and a clipboard event gets the extra page.
        // The clipboard text becomes the referral code for BrowserFragment. The clip is then
        // replaced with empty plain text so the same code is not picked up again.
        if (AccountRepository.isLoggedIn() && event != null && EventRepository.hasClipboardEvent(context)) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val referralCode = clipboard.text.toString()
            sharedViewModel?.requestTransaction(
                BrowserFragment.newInstance(event.targetUrl, referralCode, "login_page")
            )
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        }
    }

    // Does nothing beyond the base class teardown; the timer and video are already stopped in
    // onStop.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
