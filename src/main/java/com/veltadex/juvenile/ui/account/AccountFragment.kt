/*
 * Shows the signed-in user's account page: a profile header, a pop-up menu and two tab strips (a
 * main one and a fixed copy) that both drive one ViewPager. User data comes from
 * AccountViewModel.userInfo, which is observed in initViews and refreshed by refreshData whenever
 * the fragment is both resumed and visible to the user. updateUser then switches the header
 * between its logged-out and logged-in layouts and attaches or detaches the pager adapter. Entries
 * that need an account open a login dialog when AccountRepository reports no login, and a
 * successful login refreshes the user. Analytics visit, page start and page end events are gated
 * on the same resumed-and-visible condition.
 */
package com.veltadex.juvenile.ui.account

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.subscribeCompletable
import com.veltadex.juvenile.core.api.autoDispose
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.ConfigRepository
import com.veltadex.juvenile.data.EventRepository
import com.veltadex.juvenile.ui.accountdetail.AccountDetailFragment
import com.veltadex.juvenile.ui.author.FollowListFragment
import com.veltadex.juvenile.ui.notificationsetting.SettingsFragment
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.browser.BrowserFragment
import com.veltadex.juvenile.ui.login.ActionDialogFragment
import com.veltadex.juvenile.ui.login.LoginDialogFragment
import com.veltadex.juvenile.ui.login.LoginDialogFragment2
import com.veltadex.juvenile.ui.model.User
import com.veltadex.juvenile.ui.redeem.RedeemProductListFragment
import com.veltadex.juvenile.ui.slideguide.ImageLoader
import com.veltadex.juvenile.ui.web.BrowserFragment as WebBrowserFragment
import com.veltadex.juvenile.ui.RequestCode
import kotlinx.android.synthetic.main.fragment_account.*

class AccountFragment : BaseFragment() {
    // Created in initViews; observeUser, refreshData and the login dialog callback all use it, so
    // initViews must run before them.
    private lateinit var viewModel: AccountViewModel
    // Tabs are created lazily by updateTabTitles. The fixed pair mirrors the main pair, so
    // positions 0 and 1 mean the same page in both strips.
    private var likeTab: TabLayout.Tab? = null
    private var collectTab: TabLayout.Tab? = null
    private var fixedLikeTab: TabLayout.Tab? = null
    private var fixedCollectTab: TabLayout.Tab? = null

    // Set when a login-gated entry is tapped and reset in onStop.
    private var loginRequested = false
    // Built once in initViews and set on the pager only while a user is logged in; updateUser
    // detaches it on logout.
    private lateinit var adapter: AccountPagerAdapter

    override fun getLayoutRes(): Int {
        return R.layout.fragment_account
    }

    override fun initViews() {
        // Scoped to this fragment through ViewModelProviders, so the same instance is returned
        // while the fragment lives.
        viewModel = ViewModelProviders.of(this)[AccountViewModel::class.java]
        // The menu starts closed on every view creation.
        hideMenu()
        // The button toggles the menu by checking whether the container is currently visible.
        menu.setOnClickListener {
            if (menuContainer.visibility != View.VISIBLE) {
                showMenu()
            } else {
                hideMenu()
            }
        }
        // Tapping the mask outside the menu closes it.
        menuMask.setOnClickListener { hideMenu() }

        // Opens the follow list when logged in; otherwise it shows the login dialog instead.
        followContainer.setOnClickListener {
            loginRequested = true
            if (!AccountRepository.isLoggedIn()) {
                showLoginDialog(false)
            } else {
                FollowListFragment.newInstance().launchInHost(it.context)
            }
        }
        // With openRedeemProductList on, the points entry is login-gated and opens the redeem
        // list; with it off it shows a help dialog without needing login. The click is tracked in
        // both cases.
        pointContainer.setOnClickListener {
            if (ConfigRepository.getConfig().openRedeemProductList) {
                loginRequested = true
                if (!AccountRepository.isLoggedIn()) {
                    showLoginDialog(false)
                } else {
                    RedeemProductListFragment.newInstance()
                            .launchInHost(it.context)
                }
            } else {
                PointHelpDialogFragment.newInstance().show(childFragmentManager, "help")
            }
            AnalyticsManager.getInstance(it.context)
                    .track("click_rewards_entrance", mapOf())
        }
        settingsContainer.setOnClickListener {
            loginRequested = true
            if (!AccountRepository.isLoggedIn()) {
                showLoginDialog(false)
            } else {
                // The result callback is empty; any change of login state is applied by
                // refreshData when this fragment resumes.
                startForResult(SettingsFragment.newInstance().createHostIntent(it.context),
                        RequestCode.REQUEST_LOGOUT.getCode()) { }
            }
            hideMenu()
        }

        feedbackContainer.setOnClickListener {
            val defaultUrl = "http://feedback.example/form"
            BrowserFragment.newInstance(getString(R.string.account_item_feedback),
                    defaultUrl).launchInHost(it.context)
            hideMenu()
        }

        infoContainer.setOnClickListener {
            // Captured before the dialog opens, so the tracked user_status reflects the state at
            // tap time.
            val loggedIn = AccountRepository.isLoggedIn()
            if (!loggedIn) {
                showLoginDialog(false)
            } else {
                AccountDetailFragment.newInstance().launchInHost(it.context)
            }
            AnalyticsManager.getInstance(it.context)
                    .track("click_userinfo_zone",
                            mapOf("user_status" to (if (loggedIn) "login" else "logout")))
        }

        loginHintNickname.setOnClickListener {
            if(!AccountRepository.isLoggedIn()) {
                showLoginDialog(false)
            }
        }

        // One listener is shared by both strips. It bolds the label of the selected or reselected
        // tab and restores normal weight on the unselected one, reaching the label as child 1 of
        // the tab's LinearLayout; the safe casts skip tabs with any other layout.
        val tabListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                (tab?.view as? LinearLayout)?.getChildAt(1)?.apply {
                    (this as? TextView)?.let { it.setTypeface(it.typeface, Typeface.BOLD) }
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                (tab?.view as? LinearLayout)?.getChildAt(1)?.apply {
                    (this as? TextView)?.setTypeface(null, Typeface.NORMAL)
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                (tab?.view as? LinearLayout)?.getChildAt(1)?.apply {
                    (this as? TextView)?.let { it.setTypeface(it.typeface, Typeface.BOLD) }
                }
                // Position 0 is the like page and 1 the collect page; each sets the logged-out
                // placeholder image and hint text. Any other position leaves tabType null and
                // stops before tracking.
                var tabType: String? = null
                when (tab?.position) {
                    0 -> {
                        loginHintImage.setImageResource(R.drawable.placeholder_like_logout)
                        loginHintText.text = getString(R.string.account_login_hint_text,
                                getString(R.string.action_like))
                        tabType = "like_tab"
                    }
                    1 -> {
                        loginHintImage.setImageResource(R.drawable.placeholder_collect_logout)
                        loginHintText.text = getString(R.string.account_login_hint_text,
                                getString(R.string.action_collect))
                        tabType = "favourites_tab"
                    }
                }
                if(tabType == null){
                    return
                }
                // Tracking happens only while the page is both resumed and visible to the user.
                if(!isResumed){
                    return
                }
                if(!userVisibleHint){
                    return
                }
                // The pager selects the tab in both strips; only the main strip reports it, so a
                // change is tracked once.
                if(tab?.parent != tabLayout){
                    return
                }
                context?.apply {
                    AnalyticsManager.getInstance(this)
                            .track("click_me_tab",
                                    mapOf("tab_type" to tabType))
                }

            }
        }
        // Existing listeners are cleared first, so rerunning initViews on a recreated view does
        // not stack duplicate listeners.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.addOnTabSelectedListener(tabListener)
        // Either strip selects the pager page, and the pager in turn updates both strips, which
        // keeps them in sync.
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))

        fixedTabLayout.clearOnTabSelectedListeners()
        fixedTabLayout.addOnTabSelectedListener(tabListener)

        fixedTabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))

        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(fixedTabLayout))

        loginHintButton.setOnClickListener {
            showLoginDialog(false)
        }
        adapter = AccountPagerAdapter(childFragmentManager)
        eventBanner.visibility = View.GONE

        // The fixed strip appears once the header has scrolled past its height minus the toolbar
        // height. For example, with an info height of 600 px and a toolbar of 150 px it shows at
        // |offset| >= 450.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            fixedTabLayout.setVisible(Math.abs(verticalOffset) >= infoRootLayout.height
                    - resources.getDimensionPixelSize(R.dimen.account_toolbar_height))
        })
        observeUser()
        // Both strips get their two tabs with zero counts before any user data arrives.
        updateTabTitles(0, 0)
    }

    override fun onResume() {
        super.onResume()
        // Refresh, visit tracking and page-start tracking all re-check resumed and visible
        // themselves.
        refreshData()
        trackVisit()
        trackPageTab()
    }

    override fun onPause() {
        super.onPause()
        trackPageTab()
    }

    // The visibility hint can change while the fragment is resumed. The data refresh and page
    // tracking follow it, and a visit is counted only when the page becomes visible.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        refreshData()
        if(isVisibleToUser){
            trackVisit()
        }
        trackPageTab()
    }

    override fun onStop() {
        super.onStop()
        loginRequested = false
    }

    private fun observeUser() {
        // Updates are applied only while logged in; the logged-out layout is set by refreshData
        // calling updateUser(null).
        viewModel.userInfo.observe(viewLifecycleOwner, { user ->
            if (AccountRepository.isLoggedIn()) {
                updateUser(user)
            }
        })
    }

    // A count below zero shows the bare label. For example, likeCount 12 gives the like label
    // followed by " 12", while -1 gives the label alone.
    private fun updateTabTitles(likeCount: Int, collectCount: Int) {
        if (likeTab == null) {
            likeTab = tabLayout.newTab().setText(R.string.account_item_like)
            tabLayout.addTab(likeTab ?: return)
        }
        likeTab?.setText(if (likeCount >= 0) {
            "${getString(R.string.account_item_like)} $likeCount"
        } else {
            getString(R.string.account_item_like)
        })
        if (collectTab == null) {
            collectTab = tabLayout.newTab().setText(R.string.account_item_collect)
            tabLayout.addTab(collectTab ?: return)
        }
        collectTab?.setText(if (collectCount >= 0) {
            "${getString(R.string.account_item_collect)} $collectCount"
        } else {
            getString(R.string.account_item_collect)
        })

        // The fixed strip gets the same titles, so the copy reads the same as the main strip.
        if (fixedLikeTab == null) {
            fixedLikeTab = fixedTabLayout.newTab().setText(R.string.account_item_like)
            fixedTabLayout.addTab(fixedLikeTab ?: return)
        }
        fixedLikeTab?.setText(if (likeCount >= 0) {
            "${getString(R.string.account_item_like)} $likeCount"
        } else {
            getString(R.string.account_item_like)
        })
        if (fixedCollectTab == null) {
            fixedCollectTab = fixedTabLayout.newTab().setText(R.string.account_item_collect)
            fixedTabLayout.addTab(fixedCollectTab ?: return)
        }
        fixedCollectTab?.setText(if (collectCount >= 0) {
            "${getString(R.string.account_item_collect)} $collectCount"
        } else {
            getString(R.string.account_item_collect)
        })
    }

    private fun updateUser(user: User?) {
        when {
            // Null means logged out: the header is reset, counts go to zero and the pager loses
            // its adapter, so no list pages are shown.
            user == null -> {
                nickname.text = ""
                loginHintNickname.visibility = View.VISIBLE
                gender.visibility = View.GONE
                avatar.setImageResource(R.drawable.placeholder_avatar_account)
                updateTabTitles(0, 0)
                if(viewPager.adapter != null) {
                    viewPager.adapter = null
                }
                cardBackground.layoutParams.height = resources.getDimensionPixelSize(R.dimen.account_info_container_height_logout)
                followContainer.visibility = View.GONE
                loginHint.visibility = View.VISIBLE
                avatarBadge.visibility = View.GONE
                pointContainer.visibility = View.GONE
                infoDivider.visibility = View.GONE
            }
            else -> {
                loginHintNickname.visibility = View.GONE
                nickname.text = user.nickname
                // Gender is hidden when Unknown; any value other than Male uses the female icon.
                gender.setVisible(user.gender != User.Gender.Unknown)
                gender.setImageResource(if (user.gender == User.Gender.Male) {
                    R.drawable.ic_gender_male
                } else {
                    R.drawable.ic_gender_female
                })
                ImageLoader.with(this)
                        .load(user.avatar)
                        .circleCrop(-1, context?.dpToPx(1f) ?: 0)
                        .into(avatar)
                followText.text = user.followCount.toString()
                pointText.text = user.point.toString()
                updateTabTitles(user.likeCount, user.collectCount)
                // The adapter is attached only on the first logged-in update, or again after a
                // logout cleared it.
                if(viewPager.adapter == null) {
                    viewPager.adapter = adapter
                }
                // Keep the selected page across the adapter refresh
                val currentItemIndex = viewPager.currentItem
                adapter.notifyDataSetChanged()
                viewPager.currentItem = currentItemIndex

                // Restores the taller logged-in header and the follow, points and badge views
                // hidden in the null branch.
                cardBackground.layoutParams.height = resources.getDimensionPixelSize(R.dimen.account_info_container_height)
                followContainer.visibility = View.VISIBLE
                loginHint.visibility = View.GONE
                avatarBadge.visibility = View.VISIBLE
                pointContainer.visibility = View.VISIBLE
                infoDivider.visibility = View.VISIBLE
            }
        }
    }

    // Does nothing unless the page is visible and resumed, so both onResume and setUserVisibleHint
    // can call it freely.
    private fun refreshData() {
        if(!userVisibleHint){
            return
        }
        if(!isResumed){
            return
        }
        if (!AccountRepository.isLoggedIn()) {
            updateUser(null)
        } else {
            viewModel.refreshUser()
        }
        // The result is ignored and the subscription is disposed with the view lifecycle; the
        // points entry reads the config again on every click.
        ConfigRepository.fetchConfig()
                .subscribeCompletable({ }, { })
                .autoDispose(viewLifecycleOwner)
    }

    private fun showLoginDialog(isEventStyle: Boolean) {
        // The flag picks which login dialog class is shown.
        val dialog: ActionDialogFragment = if (!isEventStyle) {
            LoginDialogFragment2.newInstance()
        } else {
            LoginDialogFragment.newInstance()
        }
        // The result observer is bound to the view lifecycle, so it stops when the view is
        // destroyed.
        if (!dialog.isAdded) {
            dialog.actionResult.observe(viewLifecycleOwner, {
                // A successful login reloads the user. In event style it also opens the active
                // event's target URL in the web browser screen.
                if (it == Activity.RESULT_OK) {
                    viewModel.refreshUser()
                    if (isEventStyle) {
                        val event = EventRepository.findActiveEvent()
                        WebBrowserFragment.newInstance(event!!.targetUrl, null, "me_page")
                                .launchInHost(context!!)
                    }
                } else if (it == Activity.RESULT_CANCELED) {
                    onEmptyAction()
                }
            })
            dialog.showWithAction(childFragmentManager, "me_tab")
        }
    }

    private fun showMenu() {
        menuContainer.visibility = View.VISIBLE
        menuMask.visibility = View.VISIBLE
    }

    private fun hideMenu() {
        menuContainer.visibility = View.GONE
        menuMask.visibility = View.GONE
    }

    // Called from both onResume and setUserVisibleHint, so becoming visible by either route counts
    // one visit once both conditions hold.
    private fun trackVisit(){
        if(!userVisibleHint){
            return
        }
        if(!isResumed){
            return
        }
        AnalyticsManager.getInstance(context!!)
                .track("visit_me_page", mapOf())
    }

    // onPageStart fires when resumed and visible, and onPageEnd once either is lost.
    private fun trackPageTab(){
        // The two conditions are complementary, so each call with a context sends exactly one of
        // onPageStart or onPageEnd.
        if(isResumed){
            if(userVisibleHint){
                context?.apply {
                    AnalyticsManager.getInstance(this)
                            .onPageStart("我的页")
                }
            }
        }
        if(!isResumed || !userVisibleHint){
            context?.apply {
                AnalyticsManager.getInstance(this)
                        .onPageEnd("我的页")
            }
        }
    }
    private fun onEmptyAction() {
        // ignored
    }

    companion object {
        /**
         * Takes no arguments; all state is loaded from the repositories after the view is created.
         */
        fun newInstance() = AccountFragment()
    }
}
