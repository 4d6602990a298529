/*
 * Shows the stories for one tag in a three-column grid, loads more pages as the user scrolls, and
 * opens a video list when a story is tapped. initViews reads the tag id and name from the
 * arguments built by newInstance, gives the id to TagViewModel and starts a refresh. Every result
 * posted to the view model's stories LiveData is observed here: it toggles the loading view, shows
 * errors and submits the list to the adapter. Page visits, tag visits and story taps are reported
 * to AnalyticsManager.
 */
package com.veltadex.juvenile.ui.tag

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.MainActivity
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.story.StoryClickListener
import com.veltadex.juvenile.ui.story.StoryListAdapter
import com.veltadex.juvenile.ui.player.StoryVideoListFragment
import com.veltadex.juvenile.ui.slideguide.EndlessScrollListener
import com.veltadex.juvenile.ui.slideguide.GridItemDecoration
import com.veltadex.juvenile.ui.widget.LoadingView

class TagStoryListFragment : BaseFragment(), StoryClickListener {

    private lateinit var viewModel: TagViewModel
    private lateinit var adapter: StoryListAdapter
    private var needsRefresh = false

    override fun getLayoutRes() = R.layout.fragment_tag_story_list

    override fun initViews() {
        viewModel = ViewModelProviders.of(this).get(TagViewModel::class.java)
        requireView().findViewById<ImageView>(AppResources.ViewIds.back).setOnClickListener {
            activity?.onBackPressed()
        }
        // -1 marks a missing id. If any argument is missing, a toast is shown and setup stops, so
        // the view model's tagId stays -1 and no observer or list is attached.
        val tagId = arguments?.getInt("tag_id", -1)
        val tagName = arguments?.getString("tag_name", null)
        if (tagId == null || tagName == null || tagId == -1) {
            showToast(R.string.error_illegal_arguments, Toast.LENGTH_SHORT)
            return
        }
        // Setting tagId also builds the view model's pager, so this must come before
        // observeStories and refresh.
        viewModel.tagId = tagId
        requireView().findViewById<TextView>(AppResources.ViewIds.title).text = tagName
        requireView().findViewById<RecyclerView>(AppResources.ViewIds.storyList).run {
            layoutManager = GridLayoutManager(this@TagStoryListFragment.context, 3)
            adapter = StoryListAdapter(this@TagStoryListFragment).also {
                this@TagStoryListFragment.adapter = it
            }
            // Each time the scroll listener fires, loadMore asks for the next page; it returns
            // without a request once no page is left.
            addOnScrollListener(EndlessScrollListener {
                viewModel.loadMore()
            })
            addItemDecoration(
                GridItemDecoration(
                    3,
                    this@TagStoryListFragment.resources.getDimensionPixelSize(R.dimen.story_list_item_grid_gap),
                    false
                )
            )
        }
        observeStories()
        viewModel.refresh()
    }

    override fun onResume() {
        super.onResume()
        // Once stories have arrived, each later resume re-posts the pager's current stories
        // instead of fetching them again.
        if (needsRefresh) {
            viewModel.emitCurrentStories()
        }
        context?.let {
            // The same page name is passed to onPageStart here and to onPageEnd in onPause, so the
            // two calls pair up.
            AnalyticsManager.getOrCreate(it).onPageStart("标签页")
        }
    }

    override fun onPause() {
        super.onPause()
        context?.let {
            AnalyticsManager.getOrCreate(it).onPageEnd("标签页")
        }
    }

    override fun onStart() {
        super.onStart()
        // The visit event is skipped when initViews rejected the arguments and tagId stayed at -1.
        if (viewModel.tagId != -1) {
            AnalyticsManager.getOrCreate(context!!)
                .dispatchEvent(
                    "visit_label_page",
                    listOf("label_id" to viewModel.tagId.toString())
                )
        }
    }

    override fun isBackHandled(): Boolean {
        // True only when this fragment is not nested and its activity is the root of its task.
        return parentFragment == null && activity?.isTaskRoot == true
    }

    override fun onBackPressedCustom() {
        if (isBackHandled()) {
            context?.let {
                // With nothing below this activity, back opens the main screen and finishes this
                // activity.
                startActivity(MainActivity.newMainIntent(it))
                activity?.finish()
            }
        }
    }

    private fun observeStories() {
        viewModel.stories.observe(viewLifecycleOwner, Observer {
            if (it.status == ApiResponse.ResponseStatus.Loading) {
                requireView().findViewById<LoadingView>(AppResources.ViewIds.loadingView)
                    .show()
            } else {
                requireView().findViewById<LoadingView>(AppResources.ViewIds.loadingView)
                    .hide()
            }
            it.error?.showError(context)
            // Any error status from 400 to 499 closes the page after the error is shown.
            if (it?.error?.status in 400..499) {
                activity?.onBackPressed()
            }
            it.data?.let { list ->
                adapter.submitStories(list)
                // Records that data has arrived, so that onResume starts re-emitting the current
                // stories.
                needsRefresh = true
            }
        })
    }

    override fun onStoryClick(story: Story) {
        context?.let {
            StoryVideoListFragment.create(
                story,
                viewModel.getPagination()
            ).launchCutout(it)
            AnalyticsManager.getOrCreate(it).dispatchEvent(
                "click_video_item",
                listOf(
                    "video_id" to story.storyId.toString(),
                    "author_id" to story.authorUid.toString(),
                    "video_location" to "label_page"
                )
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Builds the fragment with the two arguments that initViews requires.
         */
        fun newInstance(tagId: Int, tagName: String) =
            TagStoryListFragment().apply {
                arguments = Bundle().apply {
                    putInt("tag_id", tagId)
                    putString("tag_name", tagName)
                }
            }
    }
}
