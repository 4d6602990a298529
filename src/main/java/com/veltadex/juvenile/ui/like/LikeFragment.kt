/*
 * Shows liked stories in a three-column grid, filled from StoryListViewModel's storiesState, and
 * asks the view model for more as the list scrolls. initViews sets up the view model, the list and
 * the observer, then requests the first page. When the embedded argument is true, as newInstance
 * sets it, the back button and title are hidden. After the first data arrives, each resume asks
 * the view model to refresh like status. Tapping a story opens a video list paged over the view
 * model's stories and logs a click event.
 */
package com.veltadex.juvenile.ui.like

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.data.StoryRepository.LikedStoryPager
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.story.StoryClickListener
import com.veltadex.juvenile.ui.story.StoryListAdapter
import com.veltadex.juvenile.ui.player.StoryVideoListFragment
import com.veltadex.juvenile.ui.slideguide.EndlessScrollListener
import com.veltadex.juvenile.ui.slideguide.GridItemDecoration
import kotlinx.android.synthetic.main.fragment_account_like.*

class LikeFragment : BaseFragment(), StoryClickListener {

    private lateinit var viewModel: StoryListViewModel
    private lateinit var adapter: StoryListAdapter
    // Becomes true on the first data delivery, so onResume does not refresh like status before any
    // page has loaded.
    private var loaded = false

    override fun getLayoutRes(): Int {
        return R.layout.fragment_account_like
    }

    override fun initViews() {
        // This is reset here because initViews runs again whenever the view is rebuilt.
        loaded = false
        // The view model is scoped to the fragment, not its view, so loaded stories outlive view
        // recreation.
        viewModel = ViewModelProviders.of(this).get(StoryListViewModel::class.java)
        // With no arguments or no key, the fragment is treated as not embedded.
        val embedded = arguments?.getBoolean("embedded", false) ?: false
        if (embedded) {
            back.visibility = View.GONE
            title.visibility = View.GONE
        }
        back.setOnClickListener {
            activity?.onBackPressed()
        }
        storyList.layoutManager = GridLayoutManager(context, 3)
        adapter = StoryListAdapter(this)
        storyList.adapter = adapter
        storyList.addOnScrollListener(EndlessScrollListener { viewModel.loadMore() })
        storyList.addItemDecoration(GridItemDecoration(3, resources.getDimensionPixelSize(R.dimen.story_list_item_grid_gap), false))
        observeViewModel()
        viewModel.loadFirstPage()
    }

    private fun observeViewModel() {
        // Using viewLifecycleOwner removes the observer when the view is destroyed, so it never
        // touches stale views.
        viewModel.storiesState.observe(viewLifecycleOwner, Observer {
            if (it.status == ApiResponse.ResponseStatus.Loading) {
                loadingView.show()
            } else {
                loadingView.hide()
            }
            // Errors and data are handled separately, so a response may show an error, update the
            // list, or do both.
            it.error?.let { e -> showError(e, context) }
            it.data?.let { stories ->
                emptyHint.setVisible(stories.isEmpty())
                adapter.submitStories(stories)
                loaded = true
            }
        })
    }

    override fun onResume() {
        super.onResume()
        if (loaded) {
            viewModel.updateLikeStatus()
        }
    }

    override fun onStoryClick(story: Story) {
        val ctx = context ?: return
        // The pager gets the view model's stories, so the player pages over the same list the grid
        // shows.
        StoryVideoListFragment.create(story, LikedStoryPager(viewModel.stories)).launchCutout(ctx)
        AnalyticsManager.getOrCreate(ctx).dispatchEvent("click_video_item", listOf(
                "video_id" to story.storyId.toString(),
                "author_id" to story.authorUid.toString(),
                "video_location" to "like_page"
        ))
    }

    // newInstance always sets embedded to true, while a fragment built with its plain constructor
    // has null arguments and keeps the back button and title.
    companion object Factory {
        fun newInstance(): LikeFragment {
            val fragment = LikeFragment()
            val args = Bundle()
            args.putBoolean("embedded", true)
            fragment.arguments = args
            return fragment
        }
    }
}
