/*
 * Shows a two-page pager of story video lists under a tab strip. The selected tab is drawn bold,
 * and every tab selection is logged. A quiz guide hint stays visible until the quiz tab is picked
 * once. initViews wires the adapter and tabs, then decides whether the guide shows, using default
 * preferences and the companion's forceQuizGuide flag, which every instance shares. Lifecycle
 * calls and the user-visible hint are passed on to whichever page the adapter last made primary.
 * The top inset is stored by a window insets listener and becomes the tab strip's top margin only
 * while the fragment is resumed and visible.
 */
package com.veltadex.juvenile.ui.home

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import com.google.android.material.tabs.TabLayout
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.device.NotchUtil
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.base.setVisible
import kotlinx.android.synthetic.main.fragment_home_player.*

class HomePlayerFragment : BaseFragment() {

  // -1 means no insets have arrived yet, and applyTopMargin does nothing until the listener stores
  // a real value.
  private var topInset: Int = -1

  companion object {

    /**
     * Because it lives in the companion, one value is shared by every instance. When true,
     * initViews shows the guide even after the preference is set, and selecting the quiz tab
     * clears it.
     */
    private var forceQuizGuide = false

    /**
     * Set at start from the server (RecommendRepository.hasInteractiveDot). While false the video
     * and quiz tabs cannot be switched.
     */
    var tabsEnabled = true

    fun setForceQuizGuide(force: Boolean) {
      forceQuizGuide = force
    }

    fun newInstance(): HomePlayerFragment {
      return HomePlayerFragment()
    }

    /**
     * type is a tab index that initViews selects only when it is in range. With two tabs, 1 opens
     * the quiz page, while 5 or -1 are ignored and the first page stays.
     */
    fun newInstance(type: Int): HomePlayerFragment {
      val fragment = newInstance()
      fragment.arguments = Bundle().apply {
        putInt("home_player_type", type)
      }
      return fragment
    }
  }

  private var pagerAdapter: QuizPagerAdapter? = null

  override fun getLayoutRes(): Int = R.layout.fragment_home_player

  override fun initViews() {
    // childFragmentManager makes the pages children of this fragment, so they follow its
    // lifecycle.
    pagerAdapter = QuizPagerAdapter(resources, childFragmentManager)
    viewPager.adapter = pagerAdapter

    tabLayout.setupWithViewPager(viewPager)
    // This must run after setupWithViewPager, which creates the tab views; before that tabCount is
    // 0 and no tab would be touched.
    setTabsEnabled(true)
    tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabReselected(tab: TabLayout.Tab?) {
        // The tab's child at index 1 is taken as its label; if the tab view is laid out
        // differently, the safe casts yield null and styling is skipped.
        val linearLayout = tab?.view as? LinearLayout
        val tabTextView = linearLayout?.getChildAt(1) as? TextView
        tabTextView?.setTypeface(tabTextView.typeface, Typeface.BOLD)
      }

      override fun onTabUnselected(tab: TabLayout.Tab?) {
        val linearLayout = tab?.view as? LinearLayout
        val tabTextView = linearLayout?.getChildAt(1) as? TextView
        tabTextView?.setTypeface(null, Typeface.NORMAL)
      }

      override fun onTabSelected(tab: TabLayout.Tab?) {
        val linearLayout = tab?.view as? LinearLayout
        val tabTextView = linearLayout?.getChildAt(1) as? TextView
        tabTextView?.setTypeface(tabTextView.typeface, Typeface.BOLD)

        // The tab is found by comparing its shown text with the quiz string, so this depends on
        // QuizPagerAdapter giving position 1 that same title.
        val isQuiz = tab?.text == getString(R.string.home_player_tab_quiz)
        if (isQuiz) {
          // 更新持久化的高亮/点击 状态
          val preferences = tabLayout.context.getDefaultPrefs()
          // The write happens only while the flag is unset, so it flips from false to true once
          // and later quiz selections write nothing.
          if (!preferences.getBoolean(PreferenceKey.HOME_PLAYER_QUIZ_GUIDE.name, false)) {
            preferences.edit().apply {
              putBoolean(PreferenceKey.HOME_PLAYER_QUIZ_GUIDE.name, true)
              apply()
            }
          }
          quizGuide.visibility = View.GONE
          // Clearing the shared flag lets the next initViews fall back to the stored preference
          // alone.
          setForceQuizGuide(false)
        }

        // The event fires on every selection, with "puzzle_tab" for the quiz tab and "video_tab"
        // for any other.
        context?.let {
          AnalyticsManager.getOrCreate(it)
              .dispatchEvent(
                  "click_home_top_tab", listOf(
                  "tab_type" to if (isQuiz) "puzzle_tab" else "video_tab"
              )
              )
        }
      }
    })

    val preferences = getDefaultPrefs()
    // The guide shows when the preference is unset or the flag is forced; null preferences hide it
    // unless forced.
    if ((preferences != null && !preferences.getBoolean(PreferenceKey.HOME_PLAYER_QUIZ_GUIDE.name, false)) || forceQuizGuide) {
      quizGuide.visibility = View.VISIBLE
    } else {
      quizGuide.visibility = View.GONE
    }

    arguments?.let {
      val type = it.getInt("home_player_type", 0)
      // Out-of-range types fall through and leave the first tab selected.
      if (type >= 0 && tabLayout.tabCount > type) {
        tabLayout.getTabAt(type)?.select()
      }
    }
  }

  /**
   * Turned off while the list is pulled to refresh; the tabs come back only if the server allows them.
   */
  fun setTabsEnabled(enabled: Boolean) {
    for (index in 0 until tabLayout.tabCount) {
      // The server flag wins, so even setTabsEnabled(true) leaves the tabs untappable while
      // tabsEnabled is false.
      tabLayout.getTabAt(index)?.view?.isEnabled = enabled && tabsEnabled
    }
  }

  fun setTabLayoutVisible(visible: Boolean) {
    tabLayout.setVisible(visible)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    ViewCompat.requestApplyInsets(view)
    // The top inset is the system window inset when the device reports the notch through insets.
    // Otherwise it is the notch rectangle's top, or 0 if there is none. Storing it and then
    // calling applyTopMargin means a value that arrives early is kept until the fragment is
    // resumed and visible.
    ViewCompat.setOnApplyWindowInsetsListener(view, OnApplyWindowInsetsListener { _, insets ->
      topInset =
          if (NotchUtil.isNotchSupportedByInsets()) insets.systemWindowInsetTop
          else NotchUtil.getNotchRect(context!!)?.top?.toInt() ?: 0
      applyTopMargin()
      insets
    })
  }

  // The hint is forwarded to the current page, and the margin is retried because visibility is one
  // of applyTopMargin's conditions.
  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    pagerAdapter?.getCurrentFragment()?.setUserVisibleHint(isVisibleToUser)
    applyTopMargin()
  }

  override fun onResume() {
    super.onResume()
    pagerAdapter?.getCurrentFragment()?.onResume()
    applyTopMargin()
  }

  override fun onPause() {
    super.onPause()
    pagerAdapter?.getCurrentFragment()?.onPause()
  }

  override fun onStart() {
    super.onStart()
    pagerAdapter?.getCurrentFragment()?.onStart()
  }

  override fun onStop() {
    super.onStop()
    pagerAdapter?.getCurrentFragment()?.onStop()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  private fun applyTopMargin() {
    // Three conditions must all hold: an inset was received, the fragment is resumed, and it is
    // visible to the user. It is called from the insets listener, onResume and setUserVisibleHint,
    // so whichever arrives last applies the margin.
    if (topInset == -1 || !isResumed || !userVisibleHint) {
      return
    }

    // The tab strip's parent must be a ConstraintLayout; otherwise this cast throws.
    with(tabLayout) {
      (layoutParams as ConstraintLayout.LayoutParams).topMargin = topInset
    }
  }
}
