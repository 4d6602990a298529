/*
 * Backs HomePlayerFragment's two fixed pages, both StoryVideoListFragment. Page 0 uses the shared
 * StoryRepository.homePager, and page 1 uses its own InteractiveStoryPager. The titles come from
 * string resources, and HomePlayerFragment compares the quiz title to tell which tab was picked.
 * setPrimaryItem records the shown page so lifecycle calls can be passed on to it.
 */
package com.veltadex.juvenile.ui.home

import android.content.res.Resources
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.veltadex.juvenile.R
import com.veltadex.juvenile.data.StoryRepository.InteractiveStoryPager
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.ui.player.StoryVideoListFragment

class QuizPagerAdapter(
    private val resources: Resources,
    fragmentManager: FragmentManager
) : FragmentStatePagerAdapter(fragmentManager) {

  private var currentFragment: Fragment? = null

  override fun getItem(position: Int): Fragment {
    // Position 1 gets a new InteractiveStoryPager each time its page is built, while every other
    // position, including 0, shares StoryRepository.homePager.
    return when(position) {
      1 -> StoryVideoListFragment.newInstance(pager = InteractiveStoryPager())
      else -> StoryVideoListFragment.newInstance(pager = StoryRepository.homePager)
    }
  }

  /**
   * There are always exactly two pages; titles exist only for positions 0 and 1.
   */
  override fun getCount(): Int = 2

  override fun getPageTitle(position: Int): CharSequence? {
    return when (position) {
      0 -> resources.getString(R.string.home_player_tab_video)
      1 -> resources.getString(R.string.home_player_tab_quiz)
      else -> super.getPageTitle(position)
    }
  }

  override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
    super.setPrimaryItem(container, position, obj)
    // The cast throws if the pager passes something that is not a Fragment; getCurrentFragment
    // stays null until the first call.
    currentFragment = obj as Fragment
  }

  fun getCurrentFragment(): Fragment? = currentFragment
}
