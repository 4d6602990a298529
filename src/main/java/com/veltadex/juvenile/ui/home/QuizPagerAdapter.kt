package com.veltadex.juvenile.ui.home

import android.content.res.Resources
import android.view.ViewGroup
import androidx.e.a.d_2
import androidx.e.a.i
import androidx.e.a.n
import com.veltadex.juvenile.R
import com.veltadex.juvenile.data.InteractiveStoryPager
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.ui.player.StoryVideoListFragment

class QuizPagerAdapter(
    private val resources: Resources,
    fragmentManager: i
) : n(fragmentManager) {

  private var currentFragment: d_2? = null

  /**
   * Position 1 is the interactive quiz list; position 0, and any other value, uses the home pager.
   */
  override fun a(position: Int): d_2 {
    return when(position) {
      1 -> StoryVideoListFragment.newInstance(pager = InteractiveStoryPager())
      else -> StoryVideoListFragment.newInstance(pager = StoryRepository.getHomePager())
    }
  }

  /**
   * Always two pages, matching the titles for positions 0 (video) and 1 (quiz).
   */
  override fun b(): Int = 2

  override fun b(position: Int): CharSequence? {
    return when (position) {
      0 -> resources.getString(R.string.home_player_tab_video)
      1 -> resources.getString(R.string.home_player_tab_quiz)
      else -> super.b(position)
    }
  }

  /**
   * Records the object passed here so the host can forward lifecycle calls to it.
   */
  override fun b(container: ViewGroup, position: Int, obj: Any) {
    super.b(container, position, obj)
    currentFragment = obj as d_2
  }

  fun getCurrentFragment(): d_2? = currentFragment
}
