/*
 * Turns an ordered list of HomeFragment.Tab values into pager pages. setTabs replaces the list and
 * tells the pager to rebuild. getItem creates a fresh fragment for each tab, and the Home tab
 * receives playerType so HomePlayerFragment opens on that page. setPrimaryItem records the page
 * the pager shows, which getCurrentFragment returns.
 */
package com.veltadex.juvenile.ui.home

import android.content.res.Resources
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.veltadex.juvenile.ui.account.AccountFragment
import com.veltadex.juvenile.ui.authors.FollowTimelineFragment
import com.veltadex.juvenile.ui.discovery.DiscoveryFragment
import com.veltadex.juvenile.ui.login.PrivacyFragment

class HomeTabPagerAdapter(
    fragmentManager: FragmentManager,
    private val resources: Resources,
    private val playerType: Int
) : FragmentStatePagerAdapter(fragmentManager) {

  /**
   * setTabs copies the caller's items into this list, so later changes to the caller's list do not
   * reach the adapter.
   */
  private val tabs: MutableList<HomeFragment.Tab> = mutableListOf()

  private var currentFragment: Fragment? = null

  fun setTabs(tabs: List<HomeFragment.Tab>) {
    // An equal list changes nothing, so it returns before the contents are touched or notifyDataSetChanged() runs.
    if (this.tabs == tabs) {
      return
    }
    this.tabs.clear()
    this.tabs.addAll(tabs)
    notifyDataSetChanged()
  }

  override fun getItem(position: Int): Fragment {
    // Any tab not matched below becomes a PrivacyFragment titled with the tab title plus two
    // spaces and its position, for example "Title  pos 3".
    return when (tabs[position]) {
      HomeFragment.Tab.Home -> HomePlayerFragment.newInstance(playerType)
      HomeFragment.Tab.Discovery -> DiscoveryFragment.newInstance()
      HomeFragment.Tab.Account -> AccountFragment.newInstance()
      HomeFragment.Tab.FollowTimeline -> FollowTimelineFragment.newInstance()
      else -> PrivacyFragment.newInstance(tabs[position].getTitle(resources) + "  pos $position", "")
    }
  }

  /**
   * The count comes from the last list passed to setTabs and is 0 before the first call.
   */
  override fun getCount(): Int = tabs.size

  override fun getPageTitle(position: Int): CharSequence? = tabs[position].getTitle(resources)

  /**
   * The object passed here becomes currentFragment; the cast throws if it is not a Fragment.
   */
  override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
    super.setPrimaryItem(container, position, obj)
    currentFragment = obj as Fragment
  }

  /**
   * This is null until the pager first calls setPrimaryItem.
   */
  fun getCurrentFragment(): Fragment? = currentFragment
}
