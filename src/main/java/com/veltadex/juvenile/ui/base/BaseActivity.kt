/*
 * Base activity for screens that swap fragments on request. It watches a SharedViewModel shared
 * with its fragments and turns each posted Transaction into either a replace or a hide-and-add
 * transaction inside containerId. It also forwards notification-click intents to PushManager and
 * routes back presses to the top BaseFragment. On each resume it reports to AnalyticsManager and
 * checks the clipboard for an invite, which opens a BrowserFragment, going through a login dialog
 * first when nobody is signed in.
 */
package com.veltadex.juvenile.ui.base

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.autoDispose
import com.veltadex.juvenile.core.notification.HuaweiPushProvider
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.EventRepository
import com.veltadex.juvenile.device.NotchUtil
import com.veltadex.juvenile.ui.login.LoginDialogFragment
import com.veltadex.juvenile.ui.splash.SplashFragment
import com.veltadex.juvenile.ui.splash.SplashLoginFragment
import com.veltadex.juvenile.ui.web.BrowserFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

abstract class BaseActivity : AppCompatActivity() {
    companion object
    /**
     * This is the activity-scoped instance, and fragments that fetch SharedViewModel from this
     * activity get the same object, which is how their requests reach observeViewModel.
     */
    protected lateinit var sharedViewModel: SharedViewModel

    protected var containerId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        sharedViewModel = ViewModelProviders.of(this).get(SharedViewModel::class.java)
        observeViewModel()

        // This runs with the launch intent here and with each later intent in onNewIntent, so a
        // notification tap is handled both when it starts the activity and when it reaches a
        // running one.
        PushManager.onNotificationClicked(this, intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        PushManager.onNotificationClicked(this, intent)
    }

    override fun onResume() {
        super.onResume()

        PushManager.clearBadge(this)
        checkClipboardInvite()

        AnalyticsManager.getOrCreate(this).onResume(this)
    }

    override fun onPause() {
        super.onPause()

        AnalyticsManager.getOrCreate(this).onPause(this)
    }

    override fun onBackPressed() {
        if (supportFragmentManager.fragments.isNotEmpty()) {
            // The first listed fragment is taken as the top one. When it is Glide's and another
            // fragment exists, the second one is used.
            var topFragment = supportFragmentManager.fragments[0]
            if (topFragment is SupportRequestManagerFragment) {
                if (supportFragmentManager.fragments.size > 1) {
                    topFragment = supportFragmentManager.fragments[1]
                }
            }
            if (topFragment is BaseFragment) {
                // This is read before onBackPressedCustom runs, so whatever the fragment changes
                // in its handler does not decide whether this same press also gets the default
                // handling.
                val handledBySelf = topFragment.isBackHandled()

                // TODO: 警告，不好的用法
                topFragment.onBackPressedCustom()

                // The custom handler runs on every press, and the default back behaviour is added
                // only when the fragment reported that it does not handle back.
                if (!handledBySelf) {
                    super.onBackPressed()
                }

                return
            }
        }

        super.onBackPressed()
    }

    protected open fun observeViewModel() {
        sharedViewModel.transactions.observe(this, Observer { transaction ->
            // mode 为 1 时以 add/hide 的方式显示，否则 replace
            if (transaction.mode == 1) {
                // requestTransaction always builds mode 0, so this branch is taken only for
                // Transactions built with mode 1 directly.
                showFragment(transaction)
            } else {
                val ft = supportFragmentManager.beginTransaction()
                ft.replace(containerId, transaction.fragment, transaction.fragment.tag)
                // Nothing is put on the back stack while the container is empty, so back never
                // pops the first fragment away, and the activity is left to finish instead.
                if (supportFragmentManager.fragments.isNotEmpty() && transaction.addToBackStack) {
                    ft.addToBackStack(transaction.fragment.javaClass.name + transaction.fragment.tag)
                }
                // Plain commit throws if it is called after the activity has saved its state,
                // unlike the add/hide path.
                ft.commit()
            }
        })

        // When an account signs in on a device using the Huawei provider and no token has been
        // obtained yet, the provider is connected; logged-out values and other providers are
        // ignored.
        AccountRepository.loggedIn.observe(this, Observer { isLoggedIn ->
            if (isLoggedIn && PushManager.pushProvider is HuaweiPushProvider) {
                val provider = PushManager.pushProvider as HuaweiPushProvider
                if (provider.token == null) {
                    provider.connect(this)
                }
            }
        })
    }

    private fun showFragment(transaction: Transaction) {
        val ft = supportFragmentManager.beginTransaction()
        val topFragment = supportFragmentManager.findFragmentById(containerId)
        // If the requested fragment is already on top it is only unhidden, with no back-stack
        // entry; any other fragment is added over the hidden current one and can be popped off
        // again with back.
        if (transaction.fragment == topFragment) {
            ft.show(transaction.fragment)
        } else {
            if (topFragment != null) {
                ft.hide(topFragment)
            }
            ft.add(containerId, transaction.fragment, transaction.fragment.tag)
            ft.addToBackStack(transaction.fragment.javaClass.name + transaction.fragment.tag)
        }
        ft.commitAllowingStateLoss()
    }

    /**
     * The cutout mode is changed only when NotchUtil reports a notch, and assigning
     * window.attributes again applies it to the window.
     */
    protected fun enableCutoutMode() {
        if (NotchUtil.hasNotch()) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
    }

    /**
     * 检测到可以打开的剪贴板邀请码后，拉起免登录登录窗口
     */
    private fun checkClipboardInvite() {
        // It waits one second after resume and then continues on the main thread, because it
        // touches fragments, the clipboard and dialogs; the subscription is handed to autoDispose
        // with this activity.
        Observable.timer(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // 如果现在显示的是启动页相关的页面，就先不管
                var hasLoginPage = false
                // Any splash, splash-login or browser fragment skips the check for this resume
                // only, and the next resume checks again.
                for (fragment in supportFragmentManager.fragments) {
                    if (fragment is SplashFragment ||
                        fragment is SplashLoginFragment ||
                        fragment is BrowserFragment
                    ) {
                        hasLoginPage = true
                        break
                    }
                }

                if (!hasLoginPage) {
                    val clipboardTargetEvent = EventRepository.findActiveEvent()

                    if (clipboardTargetEvent != null && EventRepository.hasClipboardEvent(this)) {
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clipboardContent = clipboard.text.toString()

                        // A signed-in user goes straight to the event page tagged invite_code.
                        // Otherwise the page opens, tagged login_page, only if the dialog reports
                        // RESULT_OK.
                        if (AccountRepository.isLoggedIn()) {
                            BrowserFragment.newInstance(clipboardTargetEvent.targetUrl, clipboardContent, "invite_code")
                                .launchInHost(this)
                        } else {
                            val dialog = LoginDialogFragment.newInstance()
                            dialog.showWithAction(supportFragmentManager)
                            dialog.actionResult.observe(this, Observer { result ->
                                if (result != null && result == Activity.RESULT_OK) {
                                    BrowserFragment.newInstance(clipboardTargetEvent.targetUrl, clipboardContent, "login_page")
                                        .launchInHost(this)
                                }
                            })
                        }
                        // The clipboard is emptied right after the browser is launched or the
                        // dialog is shown, without waiting for the login result.
                        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                    }
                }
            }).autoDispose(this)
    }
}
