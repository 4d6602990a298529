/*
 * Hosts the home screen's four tabs, each backed by a child fragment in a pager, and restyles the
 * tab bar and system bars as the selected tab changes. initViews builds the light and dark colour
 * sets and the fade animations before setupTabs, which needs them. setupTabs then wires the pager,
 * the custom tab views and a selection listener that fades pages, animates the bar background,
 * updates the follow-timeline dot and calls updateSystemUiForTab. The follow dot is driven by a
 * stored preference flag in refreshFollowIndicator and, once that flag is set, by the view model's
 * update result observed in observeFollowGuide. A second after setup, showEventPoster may open an
 * invite browser, a login dialog or a poster dialog, pausing the current child fragment meanwhile.
 */
package com.veltadex.juvenile.ui.home

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.R
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.EventRepository
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.dialog.NotificationAlert
import com.veltadex.juvenile.ui.login.LoginDialogFragment
import com.veltadex.juvenile.ui.web.BrowserFragment
import com.veltadex.juvenile.ui.web.EventPosterDialog
import com.veltadex.juvenile.ui.widget.NonGestureViewPager

import org.threeten.bp.Instant
import org.threeten.bp.format.DateTimeFormatter

class HomeFragment : BaseFragment() {

    /**
     * Colour set for the tab bar: the first four values are resolved ARGB colours, while
     * textSelector is a colour-state-list resource id that applyTabColors resolves for each tab's
     * text view.
     */
    private data class TabColors(
        val normal: Int,
        val selected: Int,
        val background: Int,
        val divider: Int,
        @ColorRes val textSelector: Int
    )

    /**
     * Each constant's ordinal is used as its tab position, which holds because setupTabs registers
     * the tabs in declaration order.
     */
    enum class Tab {
        Home,
        FollowTimeline,
        Discovery,
        Account;

        /**
         * applyTabColors and the selection listener identify tabs by comparing tab text against
         * this title, so the titles must all differ.
         */
        fun getTitle(resources: Resources): String {
            return when (this) {
                Home -> resources.getString(R.string.home_tab_home)
                Discovery -> resources.getString(R.string.home_tab_discovery)
                Account -> resources.getString(R.string.home_tab_account)
                FollowTimeline -> resources.getString(R.string.home_tab_follow)
            }
        }

        /**
         * Home uses the same selector in both modes; the other tabs pick a light variant when
         * isLight is true.
         */
        @DrawableRes
        fun getIconRes(isLight: Boolean): Int {
            return when (this) {
                Home -> R.drawable.selector_home_tab_home
                Discovery ->
                    if (isLight) R.drawable.selector_home_tab_discovery_light
                    else R.drawable.selector_home_tab_discovery
                Account ->
                    if (isLight) R.drawable.selector_home_tab_account_light
                    else R.drawable.selector_home_tab_account
                FollowTimeline ->
                    if (isLight) R.drawable.selector_home_tab_follow_light
                    else R.drawable.selector_home_tab_follow
            }
        }
    }

    companion object Factory {
        fun newInstance(): HomeFragment = HomeFragment()

        /**
         * The position is checked against the tab count in setupTabs, so a value such as 7 with
         * four tabs is ignored.
         */
        fun newInstanceWithTab(selectedTabPosition: Int): HomeFragment {
            val fragment = newInstance()
            fragment.arguments = Bundle().apply {
                putInt("selected_tab_position", selectedTabPosition)
            }
            return fragment
        }

        /**
         * Only the player type is stored, so setupTabs reads selected_tab_position as 0 from these
         * arguments and selects position 0, Home.
         */
        fun newInstanceWithPlayerType(playerType: Int): HomeFragment {
            val fragment = newInstance()
            fragment.arguments = Bundle().apply {
                putInt("home_player_type", playerType)
            }
            return fragment
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_home

    private lateinit var viewModel: UpdateCheckViewModel

    private lateinit var pagerAdapter: HomeTabPagerAdapter

    override fun initViews() {
        // The view model must exist before observeFollowGuide and refreshFollowIndicator, and the
        // colour sets and fades must exist before setupTabs, which calls applyTabColors and uses
        // both animations.
        viewModel = ViewModelProviders.of(this).get(UpdateCheckViewModel::class.java)
        tabLayoutColorsLight = TabColors(
            ResourcesCompat.getColor(resources, R.color.home_tab_normal_light, null),
            ResourcesCompat.getColor(resources, R.color.home_tab_selected_light, null),
            ResourcesCompat.getColor(resources, R.color.home_tab_background_light, null),
            ResourcesCompat.getColor(resources, R.color.home_tab_divider_light, null),
            R.color.selector_home_tab_light
        )
        tabLayoutColors = TabColors(
            ResourcesCompat.getColor(resources, R.color.home_tab_normal, null),
            ResourcesCompat.getColor(resources, R.color.home_tab_selected, null),
            ResourcesCompat.getColor(resources, R.color.home_tab_background, null),
            ResourcesCompat.getColor(resources, R.color.home_tab_divider, null),
            R.color.selector_home_tab
        )
        fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in).apply {
            duration = animDuration
        }
        fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out).apply {
            duration = animDuration
        }
        setupTabs()

        // Throws if the fragment is not attached at this point.
        val context = context!!
        NotificationAlert.maybeShowCountAlert(context)
        observeFollowGuide()
    }

    private fun observeFollowGuide() {
        // Observed through the view lifecycle owner, so the callback stops once the view is
        // destroyed; the dot is considered only when the result's data is true.
        viewModel.getUpdateResult().observe(viewLifecycleOwner, Observer {
            if (it.data == true) {
                val tabLayout = requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout)
                val tab = tabLayout.getTabAt(Tab.FollowTimeline.ordinal)
                // A missing tab counts as selected, so no dot is shown; the dot is also skipped
                // while the follow tab is already open.
                if (!(tab?.isSelected ?: true)) {
                    tab?.customView?.findViewById<View>(R.id.indicator)?.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Both are updated only in onTabSelected, so before the first selection event both are null.
     */
    private var previousTab: TabLayout.Tab? = null
    private var currentTab: TabLayout.Tab? = null

    private lateinit var tabLayoutColorsLight: TabColors
    private lateinit var tabLayoutColors: TabColors

    private lateinit var fadeIn: Animation
    private lateinit var fadeOut: Animation

    private val argbEvaluator = ArgbEvaluator()

    /**
     * Page fades use 400 ms, and the background change when leaving Home uses half of it, 200 ms.
     */
    private val animDuration = 400L
    /**
     * Kept so a new background animation can cancel the running one and onDestroyView can cancel
     * it.
     */
    private var colorAnimator: Animator? = null

    @Suppress("DEPRECATION")
    private fun setupTabs() {
        // Passed to the pager adapter; it is 0 when there are no arguments or no such key.
        val playerType = arguments?.getInt("home_player_type", 0) ?: 0
        pagerAdapter = HomeTabPagerAdapter(childFragmentManager, resources, playerType)
        pagerAdapter.setTabs(listOf(Tab.Home, Tab.FollowTimeline, Tab.Discovery, Tab.Account))
        requireView().findViewById<NonGestureViewPager>(AppResources.ViewIds.childPager).adapter = pagerAdapter

        // With four pages, a limit of 3 keeps every page alive around the current one, so
        // switching tabs does not destroy and rebuild pages.
        requireView().findViewById<NonGestureViewPager>(AppResources.ViewIds.childPager).offscreenPageLimit = 3
        requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout).setupWithViewPager(
            requireView().findViewById<NonGestureViewPager>(AppResources.ViewIds.childPager), true)

        requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout).let {
            for (index in 0 until it.tabCount) {
                // Each tab gets the custom layout holding the text1 text view and the indicator
                // dot used later.
                it.getTabAt(index)?.setCustomView(R.layout.layout_home_tab)
            }
            // Drop the listener added by setupWithViewPager; a custom one is added below
            it.clearOnTabSelectedListeners()
        }

        // onTabSelected is overridden without calling super, so all page switching and styling
        // happen in the code below.
        requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout).addOnTabSelectedListener(
            object : TabLayout.ViewPagerOnTabSelectedListener(
                requireView().findViewById<NonGestureViewPager>(AppResources.ViewIds.childPager)) {

                override fun onTabSelected(tab: TabLayout.Tab) {
                    // After these two lines, previousTab holds the tab that was selected before
                    // this event, and currentTab holds the new one.
                    previousTab = currentTab
                    currentTab = tab

                    // The current child's view fades out, the pager jumps to the selected position
                    // without smooth scrolling, and the newly current child's view fades in.
                    pagerAdapter.getCurrentFragment()?.view?.startAnimation(fadeOut)
                    requireView().findViewById<NonGestureViewPager>(AppResources.ViewIds.childPager).setCurrentItem(
                        requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout).selectedTabPosition,
                        false)
                    pagerAdapter.getCurrentFragment()?.view?.startAnimation(fadeIn)

                    // Re-selecting the same tab skips the dot and background changes. On the first
                    // event previousTab is null, so only entering Home can animate then.
                    if (currentTab != previousTab) {
                        currentTab?.customView?.findViewById<View>(R.id.indicator)?.visibility = View.GONE
                        if (previousTab?.text == Tab.Home.getTitle(resources)) {
                            colorAnimator?.cancel()
                            // ArgbEvaluator maps 0 to the light background and 1 to the dark one,
                            // so starting at 0.5 begins halfway and reaches the dark colour in 200
                            // ms.
                            colorAnimator = ValueAnimator.ofFloat(.5f, 1f).apply {
                                addUpdateListener {
                                    val offset = it.animatedValue as Float
                                    val color = argbEvaluator.evaluate(offset, tabLayoutColorsLight.background, tabLayoutColors.background) as Int
                                    requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout)
                                        .setBackgroundColor(color)
                                }
                                duration = animDuration / 2
                                start()
                            }
                        } else if (currentTab?.text == Tab.Home.getTitle(resources)) {
                            colorAnimator?.cancel()
                            // Entering Home runs the other way, from the dark background (1) to
                            // the light one (0) over the full 400 ms. Moving between two other
                            // tabs animates nothing.
                            colorAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
                                addUpdateListener {
                                    val offset = it.animatedValue as Float
                                    val color = argbEvaluator.evaluate(offset, tabLayoutColorsLight.background, tabLayoutColors.background) as Int
                                    requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout)
                                        .setBackgroundColor(color)
                                }
                                duration = animDuration
                                start()
                            }
                        }
                    }

                    when {
                        // Opening the follow tab stores that the guide was seen, which moves
                        // refreshFollowIndicator to its update-check branch from then on.
                        tab?.position == Tab.FollowTimeline.ordinal -> {
                            requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout).context
                                .getDefaultPrefs().edit {
                                    putBoolean(PreferenceKey.HOME_FOLLOW_TIMELINE_GUIDE.name, true)
                                }
                        }
                        else -> {
                            // Any other tab re-evaluates the follow dot, which may show it again.
                            refreshFollowIndicator()
                        }
                    }

                    updateSystemUiForTab(requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout).selectedTabPosition)
                }
            })
        // Home is the first page, so the bar starts in its light colours and light background.
        applyTabColors(true)
        requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout).setBackgroundColor(tabLayoutColorsLight.background)

        // Clearing removes the page-change listener that setupWithViewPager added, so only the
        // colour listener below remains on the pager.
        requireView().findViewById<NonGestureViewPager>(AppResources.ViewIds.childPager).clearOnPageChangeListeners()
        requireView().findViewById<NonGestureViewPager>(AppResources.ViewIds.childPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Page 0 is Home, so the light colours apply while that position is reported and
                // the dark ones for any other page.
                applyTabColors(position == 0)
            }
        })

        // Runs one second later and is skipped if the fragment is no longer resumed by then.
        requireView().findViewById<NonGestureViewPager>(AppResources.ViewIds.childPager).postDelayed({
            if (isResumed) {
                showEventPoster()
            }
        }, 1000L)

        // getInt returns 0 for a missing key, so -1 appears only when there are no arguments at
        // all.
        val selectedTabPosition = arguments?.getInt("selected_tab_position") ?: -1
        val tabLayout = requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout)
        val count = tabLayout.tabCount
        // Out-of-range values leave the default selection unchanged.
        if (selectedTabPosition >= 0 && count > selectedTabPosition) {
            tabLayout.getTabAt(selectedTabPosition)?.select()
        }
    }

    override fun onPause() {
        super.onPause()
        // The adapter is assigned in setupTabs; this guard avoids an
        // UninitializedPropertyAccessException if that has not run yet.
        if (::pagerAdapter.isInitialized) {
            pagerAdapter.getCurrentFragment()?.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout).let {
            updateSystemUiForTab(it.selectedTabPosition)
        }
        if (::pagerAdapter.isInitialized) {
            // Child fragments get pause and resume forwarded explicitly from this fragment.
            pagerAdapter.getCurrentFragment()?.onResume()
        }
        // Runs on every resume so the dot or the update check reflects the current stored flag.
        refreshFollowIndicator()
    }

    /**
     * Maps a tab position to window and status-bar flags: Home keeps the screen on and hides the
     * status bar, Follow and Account lay out under a translucent status bar, and any other
     * position, here Discovery, clears those window flags.
     */
    private fun updateSystemUiForTab(index: Int) {
        when (index) {
            Tab.Home.ordinal -> {
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                requireView().findViewById<ConstraintLayout>(AppResources.ViewIds.main).systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)

            }
            Tab.FollowTimeline.ordinal, Tab.Account.ordinal -> {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                requireView().findViewById<ConstraintLayout>(AppResources.ViewIds.main).systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            else -> {
                // Combining the flags with or clears both in one call.
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                requireView().findViewById<ConstraintLayout>(AppResources.ViewIds.main).systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
        // The light status bar flag exists from API 23. Follow and Account clear only that bit and
        // keep the decor view's other flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (index == Tab.FollowTimeline.ordinal || index == Tab.Account.ordinal) {
                activity?.window?.decorView?.systemUiVisibility =
                    (activity?.window?.decorView?.systemUiVisibility ?: 0) and
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            } else {
                // For every other tab the decor view's visibility is set to exactly this flag, so
                // any other bits it held are replaced.
                activity?.window?.decorView?.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    private fun applyTabColors(isLight: Boolean) {
        // Called on every onPageScrolled callback as well as once during setup.
        val colors = if (isLight) tabLayoutColorsLight else tabLayoutColors
        requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout).let {
            it.setSelectedTabIndicatorColor(colors.selected)
            it.setTabTextColors(colors.normal, colors.selected)

            requireView().findViewById<View>(AppResources.ViewIds.divider).setBackgroundColor(colors.divider)

            for (index in 0 until it.tabCount) {
                val tab = it.getTabAt(index)
                val textView = tab?.customView?.findViewById<TextView>(android.R.id.text1)
                // The colour state list is resolved from the resource id for each tab; context!!
                // throws if the fragment is detached.
                textView?.setTextColor(ContextCompat.getColorStateList(context!!, colors.textSelector))

                // Icons are matched by tab title, so a tab whose text matches no title keeps its
                // current icon.
                when (tab?.text) {
                    Tab.Home.getTitle(resources) -> {
                        tab?.setIcon(Tab.Home.getIconRes(isLight))
                    }
                    Tab.Discovery.getTitle(resources) -> {
                        tab?.setIcon(Tab.Discovery.getIconRes(isLight))
                    }
                    Tab.Account.getTitle(resources) -> {
                        tab?.setIcon(Tab.Account.getIconRes(isLight))
                    }
                    Tab.FollowTimeline.getTitle(resources) -> {
                        tab?.setIcon(Tab.FollowTimeline.getIconRes(isLight))

                    }
                }
            }
        }
    }

    private fun showEventPoster() {
        // Returns early when detached or when no active event has a poster image; only the first
        // matching event is used.
        val context = context ?: return
        val event = EventRepository.filterEvents {
            it.isActive && it.isShowPoster && it.posterImage != null
        }.firstOrNull() ?: return

        // Only the poster dialog gets this listener; it resumes the current child if the fragment
        // is still resumed when the dialog closes.
        val onDismiss = DialogInterface.OnDismissListener {
            if (isResumed) {
                pagerAdapter.getCurrentFragment()?.onResume()
            }
        }
        val hasClipboardEvent = EventRepository.hasClipboardEvent(context)
        if (hasClipboardEvent) {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // In this branch the clipboard text is taken as the invite code passed to the browser.
            val inviteCode = clipboardManager.text.toString()
            if (AccountRepository.isLoggedIn()) {
                // A logged-in user sees the invite straight away. Otherwise it opens only after
                // the login dialog reports RESULT_OK.
                BrowserFragment.newInstance(event.targetUrl, inviteCode, "invite_code").launchInHost(context)
            } else {
                val loginDialog = LoginDialogFragment.newInstance()
                loginDialog.showWithAction(childFragmentManager)
                // Bound to the view lifecycle, and the browser opens only when the login dialog
                // emits RESULT_OK.
                loginDialog.actionResult.observe(viewLifecycleOwner, Observer {
                    if (it == Activity.RESULT_OK) {
                        BrowserFragment.newInstance(event.targetUrl, inviteCode, "login_page").launchInHost(context)
                    }
                })
            }
            // In both login cases the current child is paused right away and the clipboard is
            // overwritten with a new plain-text clip.
            pagerAdapter.getCurrentFragment()?.onPause()
            clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""))
        } else {
            // Both times are ISO date-time strings parsed to Instant; a malformed string throws a
            // DateTimeParseException.
            val eventTime = DateTimeFormatter.ISO_DATE_TIME.parse(event.showPosterUpdateTime, Instant.FROM)
            val preferences = getDefaultPrefs()
            val lastShowTime = preferences?.getString(PreferenceKey.EVENT_POSTER_TIMESTAMP.name, null)?.let {
                DateTimeFormatter.ISO_DATE_TIME.parse(it, Instant.FROM)
            }
            // -1 is returned when no version is stored.
            val lastVersion = preferences?.getInt(PreferenceKey.EVENT_POSTER_VERSION.name, -1)
            val version = event.id
            // The poster is shown unless a stored version equals this event id and a stored time
            // exists. In that case, eventTime.isAfter(lastShowTime) decides. With no preferences,
            // lastVersion is null, so the poster is shown.
            val shouldShow = if (lastVersion != null && version == lastVersion && lastShowTime != null) {
                // For example, with id 12 stored, a stored time of 10:00 and an event time of
                // 11:00 the poster shows; with an event time of 09:00 it does not.
                eventTime.isAfter(lastShowTime)
            } else {
                true
            }
            if (shouldShow) {
                val posterDialog = EventPosterDialog.create()
                posterDialog.setOnDismissListener(onDismiss)
                posterDialog.show(childFragmentManager, "event_poster")
                // The current child stays paused while the poster is shown and is resumed by
                // onDismiss.
                pagerAdapter.getCurrentFragment()?.onPause()
            }
        }
    }

    /**
     * Until the guide flag is stored, the dot shows whenever the follow tab is not selected. Once
     * the flag is set, or with no preferences, it asks the view model to check instead, and
     * observeFollowGuide shows the dot if the result's data is true.
     */
    fun refreshFollowIndicator() {
        val preferences = getDefaultPrefs()
        if (preferences != null && !preferences.getBoolean(PreferenceKey.HOME_FOLLOW_TIMELINE_GUIDE.name, false)) {
            val tab = requireView().findViewById<TabLayout>(AppResources.ViewIds.tabLayout).getTabAt(Tab.FollowTimeline.ordinal)
            val indicator = tab?.customView?.findViewById<View>(R.id.indicator)
            if (tab != null && indicator != null && !tab.isSelected) {
                indicator.visibility = View.VISIBLE
            }
        } else {
            viewModel.checkForUpdate()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A running tab colour animation would otherwise update a view that is gone.
        colorAnimator?.cancel()
    }
}
