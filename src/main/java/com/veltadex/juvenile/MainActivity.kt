/*
 * Single host activity that picks its first fragment from the launch intent and the login state,
 * and reports how long it stayed visible. onCreate and onNewIntent both go through handleIntent,
 * which asks the shared view model for fragment transactions. The loading value is false for a new
 * activity and is set true only when the launcher reopens the running task. Each onStart–onStop
 * pair produces one close_app event with the visible time in seconds.
 */
package com.veltadex.juvenile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.lifecycle.ViewModelProviders
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.BaseActivity
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.home.HomeFragment
import com.veltadex.juvenile.ui.qrcode.QrCodeViewModel
import com.veltadex.juvenile.ui.splash.SplashFragment
import com.veltadex.juvenile.ui.splash.SplashLoginFragment

class MainActivity : BaseActivity() {

    private lateinit var mainViewModel: QrCodeViewModel

    private var startTimeMillis = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        mainViewModel = ViewModelProviders.of(this).get(QrCodeViewModel::class.java)

        // Assigned before handleIntent requests the first transaction.
        containerId = R.id.container
        // A restored instance gets its fragments back, so the intent is handled only on a first
        // creation.
        if (savedInstanceState == null) {
            handleIntent(true)
        }
        initLaunchState()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Without setIntent, handleIntent would read the intent the activity was first created
        // with.
        setIntent(intent)
        handleIntent(false)
    }

    override fun onStart() {
        super.onStart()
        startTimeMillis = SystemClock.uptimeMillis()
    }

    override fun onStop() {
        super.onStop()
        // The duration is sent as seconds in a float string, so 4500 ms of uptime between onStart
        // and onStop sends "4.5". The event is flushed right after.
        AnalyticsManager.getOrCreate(this).dispatchEvent("close_app", mapOf("duration" to ((SystemClock.uptimeMillis() - startTimeMillis) / 1000f).toString()))

        AnalyticsManager.getOrCreate(this).flush()
    }

    private fun handleIntent(isFreshStart: Boolean) {
        // An empty fragment list means nothing is shown yet, so the splash flow goes first.
        if (supportFragmentManager.fragments.isEmpty()) {
            checkClipboardInvite()
        }
        // Started with CLEAR_TOP: show the page the intent asks for
        if ((intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP) == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
            if (intent.getBooleanExtra("key_refresh_home", false)) {
                // Intents built by newHomeIntent always carry home_player_type, with 0 as the
                // default.
                if (intent.hasExtra("home_player_type")) {
                    sharedViewModel.requestTransaction(HomeFragment.newInstanceWithPlayerType(intent.getIntExtra("home_player_type", 0)), false)
                } else {
                    sharedViewModel.requestTransaction(HomeFragment.newInstance(), false)
                }
            } else if (intent.getBooleanExtra("key_to_timeline", false)) {
                sharedViewModel.requestTransaction(HomeFragment.newInstanceWithTab(HomeFragment.Tab.FollowTimeline.ordinal), false)
            } else {
                checkClipboardInvite()
            }
        }

        if (!isFreshStart) {
            // Only a relaunch from the launcher icon into the existing task turns loading on.
            if (intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                AppLogger.debug("MainActivity", "back from launcher")
                mainViewModel.loading.value = true
            }
        }

    }


    /**
     * A new activity starts with loading off; only a launcher relaunch (handleIntent) turns it on.
     */
    private fun initLaunchState() {
        if (mainViewModel.loading.value == null) {
            mainViewModel.loading.value = false
        }
    }

    private fun checkClipboardInvite() {
        val splashFragment = SplashFragment.create()
        // SplashLoginFragment is shown only while the SPLASH_LOGIN_GUIDE preference is not true
        // and the user is not logged in. Otherwise the plain splash fragment is shown.
        val target = if (!getDefaultPrefs(this).getBoolean(PreferenceKey.SPLASH_LOGIN_GUIDE.name, false) && !AccountRepository.isLoggedIn()) SplashLoginFragment.newInstance() else splashFragment
        sharedViewModel.requestTransaction(target, false)
    }

    companion object {
        fun newMainIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
        }

        fun newHomeIntent(context: Context, playerType: Int = 0): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("key_refresh_home", true)
            intent.putExtra("home_player_type", playerType)
            return intent
        }

        fun newTimelineIntent(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("key_to_timeline", true)
            return intent
        }
    }
}
