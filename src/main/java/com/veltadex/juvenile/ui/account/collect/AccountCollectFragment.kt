/*
 * Shows the user's collected stories in a three-column grid that loads further pages as it
 * scrolls. A loading view, error display and empty hint are all driven by the view model's
 * LiveData. initViews gets the view model, wires the list, observers and paging, then starts the
 * first load. Once a list has arrived, every resume re-applies the cached collect states so
 * uncollected stories drop out. Tapping a story opens the video list over a snapshot of the loaded
 * items and logs an analytics event.
 */
package com.veltadex.juvenile.ui.account.collect

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.data.UserRepository
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.player.StoryVideoListFragment
import com.veltadex.juvenile.ui.story.StoryClickListener
import com.veltadex.juvenile.ui.story.StoryListAdapter
import com.veltadex.juvenile.ui.slideguide.EndlessScrollListener
import com.veltadex.juvenile.ui.slideguide.GridItemDecoration
import kotlinx.android.synthetic.main.fragment_account_collect.view.*

class AccountCollectFragment : BaseFragment(), StoryClickListener {

    companion object {

        fun newInstance(): AccountCollectFragment {
            val fragment = AccountCollectFragment()
            // The embedded flag hides the back button and title in initViews; a fragment created
            // without this argument shows both.
            fragment.arguments = Bundle().apply { putBoolean("embedded", true) }
            return fragment
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_account_collect

    private lateinit var viewModel: AccountCollectViewModel

    private lateinit var adapter: StoryListAdapter

    // This flag is set once data first arrives and gates the re-filter in onResume. Without it, a
    // resume before any response would publish an empty success from the still-empty list and show
    // the empty hint.
    private var listLoaded = false

    override fun initViews() {
        // Reset so that a re-created view waits for fresh data before onResume filters.
        listLoaded = false
        // The view model is scoped to this fragment, so the loaded list lives as long as the
        // fragment instance, not just the view.
        viewModel = ViewModelProviders.of(this)[AccountCollectViewModel::class.java]
        arguments?.getBoolean("embedded", false)?.let {
            if (it) {
                requireView().back.visibility = View.GONE
                requireView().title.visibility = View.GONE
            }
        }
        requireView().back.setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().storyList.layoutManager = GridLayoutManager(context, 3)
        adapter = StoryListAdapter(this)
        requireView().storyList.adapter = adapter
        // The view model itself ignores loadMore while a page is in flight, while the list is
        // empty, or after paging has ended.
        requireView().storyList.addOnScrollListener(EndlessScrollListener {
            viewModel.loadMore()
        })
        // The span count of 3 must match the GridLayoutManager above for the gaps to line up.
        requireView().storyList.addItemDecoration(GridItemDecoration(3, resources.getDimensionPixelSize(R.dimen.story_list_item_grid_gap), false))
        observeData()
        viewModel.loadStories()
    }

    private fun observeData() {
        // Observing with viewLifecycleOwner removes the observer with the view, so observers don't
        // pile up when the view is re-created.
        viewModel.storiesLiveData.observe(viewLifecycleOwner, Observer { response ->
            if (response.status == ApiResponse.ResponseStatus.Loading) {
                requireView().loadingView.show()
            } else {
                requireView().loadingView.hide()
            }
            // Error and data are handled independently, so a response can show an error and still
            // update the list.
            response.error?.run { showError(this, context) }
            // Every response with data, including the filtered ones from onResume and loadMore,
            // replaces the whole adapter contents.
            response.data?.let { stories ->
                requireView().emptyHint.setVisible(stories.isEmpty())
                adapter.submitStories(stories)
                listLoaded = true
            }
        })
        UserRepository.userLiveData.observe(viewLifecycleOwner, Observer { user ->
            requireView().title.text = getString(R.string.account_collect_title, user.collectCount.toString())
        })
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the cached collect states, so stories whose cache entry is false disappear
        // from the grid.
        if (listLoaded) viewModel.filterFavourites()
    }

    override fun onStoryClick(story: Story) {
        context?.let {
            // The player pages over storyList, which is a fresh copy of every loaded item rather
            // than the filtered list on screen.
            StoryVideoListFragment.create(story, StoryRepository.CollectedStoryPager(viewModel.storyList))
                    .launchCutout(it)
            // Logs the tap with the story id, author id and this page as the location.
            AnalyticsManager.getOrCreate(it)
                    .dispatchEvent(
                            "click_video_item", listOf(
                            "video_id" to story.storyId.toString(),
                            "author_id" to story.authorUid.toString(),
                            "video_location" to "favourites_page"
                    )
                    )
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }
}
