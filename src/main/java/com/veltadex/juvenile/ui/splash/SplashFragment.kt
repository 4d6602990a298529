package com.veltadex.juvenile.ui.splash

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.notification.HuaweiPushProvider
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.Transaction
import kotlinx.android.synthetic.main.fragment_splash.*

class SplashFragment : BaseFragment(){
    private lateinit var viewModel: SplashViewModel
    // Set once readiness arrives and never cleared, so a later false from readyState cannot cancel
    // navigation.
    private var canNavigate: Boolean = false
    // Latest destination from the view model, held until canNavigate is true.
    private var pendingEvent: Transaction? = null

    override fun getLayoutRes(): Int = R.layout.fragment_splash

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewCompat.setOnApplyWindowInsetsListener(view, WindowInsetsListener)
    }

    override fun initViews() {
        splashRootView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        viewModel = ViewModelProviders.of(this).get(SplashViewModel::class.java)
        // Both observers call navigateIfReady because the ready flag and the destination may
        // arrive in either order.
        viewModel.readyState.observe(viewLifecycleOwner, Observer<Boolean> { ready ->
            if (!ready) {
                return@Observer
            }
            canNavigate = true
            navigateIfReady()
        })
        viewModel.navigationEvent.observe(viewLifecycleOwner, Observer { event: Transaction ->
            pendingEvent = event
            navigateIfReady()
        })
        // Throws if the fragment is not attached to a context.
        viewModel.startTasks(context!!)

        // Huawei push is connected only for logged-in users, and only when an activity is present.
        if (AccountRepository.isLoggedIn() && PushManager.pushProvider is HuaweiPushProvider && activity != null) {
            val pushProvider = PushManager.pushProvider as HuaweiPushProvider
            pushProvider.connect(activity!!)
        }
    }

    override fun onDestroyView() {
        // Cleared before super so the activity window does not stay fullscreen once the splash
        // view is gone.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onDestroyView()
    }

    // Navigates only once the splash tasks are done and a destination has been published.
    private fun navigateIfReady() {
        val event = pendingEvent ?: return
        if (!canNavigate) {
            return
        }
        // Nothing is posted when sharedViewModel is null.
        sharedViewModel?.transactions?.postValue(event)
    }

    companion object Factory {
        fun create() = SplashFragment()
    }

    private object WindowInsetsListener : OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            return insets.consumeSystemWindowInsets()
        }
    }
}
