/*
 * Runs the follow tab, which has two modes. In card mode (user not logged in, or following nobody)
 * it shows recommended author cards in a vertical list and lets the user follow the authors they
 * pick. In timeline mode it shows a header of recommended authors above a three-column story grid.
 * A single RecyclerView swaps between two layout managers, adapters and decorations, and each
 * FeedViewModel observer drops results meant for the other mode. Per-card author selections build
 * up in selectStates and feed the follow button. Refreshes and analytics page events follow the
 * resumed state and the user-visible hint.
 */
package com.veltadex.juvenile.ui.authors

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.AuthorRepository
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.data.UserRepository
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.ui.author2.AuthorFragment
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.login.LoginDialogFragment2
import com.veltadex.juvenile.ui.model.FollowRecommendCard
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.player.StoryVideoListFragment
import com.veltadex.juvenile.ui.slideguide.EndlessScrollListener
import com.veltadex.juvenile.ui.widget.LoadingHeader
import kotlinx.android.synthetic.main.fragment_follow_timeline.*

class FollowTimelineFragment : BaseFragment(), FollowActionListener {

    companion object {
        fun newInstance(): FollowTimelineFragment {
            return FollowTimelineFragment()
        }
    }

    // Guards the first load in onResume; initViews resets it, so a recreated view loads again.
    private var dataLoaded = false
    private lateinit var viewModel: FeedViewModel
    private lateinit var cardLayoutManager: LinearLayoutManager
    private lateinit var cardAdapter: RecommendAuthorAdapter
    private lateinit var cardItemDecoration: RecyclerView.ItemDecoration
    private lateinit var timelineLayoutManager: GridLayoutManager
    private lateinit var timelineAdapter: FollowTimelineAdapter
    private lateinit var timelineItemDecoration: RecyclerView.ItemDecoration
    // Maps card id to a map of author id to selected flag. The follow button follows the union of
    // all true entries.
    private val selectStates = mutableMapOf<Int, MutableMap<Int, Boolean>>()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_follow_timeline
    }

    override fun initViews() {
        dataLoaded = false
        viewModel = ViewModelProviders.of(this).get(FeedViewModel::class.java)
        cardLayoutManager = LinearLayoutManager(context)
        cardAdapter = RecommendAuthorAdapter(this)
        cardItemDecoration = NoOpItemDecoration()
        // A grid of 375 spans lets the three story columns take fixed shares of one row: 127 + 121
        // + 127 = 375.
        timelineLayoutManager = GridLayoutManager(context, 375).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // View type 0 takes the whole row. Any other type is a story whose column
                    // comes from its index past the header items.
                    val type = timelineAdapter.getItemViewType(position)
                    return when (type) {
                        0 -> 375
                        else -> {
                            // three story columns sharing one row
                            when ((position - timelineAdapter.headerCount) % 3) {
                                0 -> 127
                                1 -> 121
                                2 -> 127
                                else -> 121
                            }
                        }
                    }
                }
            }
        }
        timelineAdapter = FollowTimelineAdapter(this)
        // Pixel size of one dp. The offsets below are multiples of it, so 15 * dp is 15 dp as a
        // whole-pixel multiple.
        val dp = dpToPx(context!!, 1f)
        timelineItemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildAdapterPosition(view)
                // Only type 1 items get offsets, so header rows and other types keep none.
                when (parent.adapter?.getItemViewType(position) ?: 0) {
                    1 -> {
                        // Example: with headerCount 1, position 4 is story index 3, so row 1,
                        // column 0. It gets a 15 dp left inset and a 10 dp bottom, but no top
                        // inset because only row 0 gets one.
                        val row = (position - timelineAdapter.headerCount) / (3)
                        when ((position - timelineAdapter.headerCount) % (3)) {
                            0 -> outRect.left = 15 * dp
                            1 -> {
                                outRect.left = 5 * dp
                                outRect.right = 5 * dp
                            }
                            2 -> outRect.right = 15 * dp
                        }
                        outRect.bottom = dpToPx(
                            view.context,
                            10f
                        )
                        if (row == 0) {
                            outRect.top = 15 * dp
                        }
                    }
                }
            }
        }

        // Near the end of the list this asks for the next page of whichever mode is current; see
        // loadNextPage.
        recyclerView.addOnScrollListener(
            EndlessScrollListener(
                onLoadMore = {
                    loadNextPage()
                }
            )
        )
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!isCardMode() && timelineAdapter.authors.isNotEmpty()) {
                    // The follow-all control is shown only while the list's first item, the author
                    // header, is at the top.
                    followAll.setVisible(timelineLayoutManager.findFirstVisibleItemPosition() == 0)
                }
            }
        })
        refreshLayout.apply {
            // Pull-to-refresh and load-more are switched off, so refreshes come from lifecycle,
            // follow results and visibility changes. The listener below still routes to
            // refreshFeed.
            setEnableRefresh(false)
            setEnableLoadMore(false)
            setOnRefreshListener {
                refreshFeed()
            }
            setRefreshHeader(LoadingHeader(context!!))
        }
        follow.setOnClickListener { view ->
            val authors = mutableSetOf<Int>()
            // Collects into a Set, so an author selected in several cards is followed only once.
            selectStates.values.forEach {
                val selected = it.filter { it.value }
                authors.addAll(selected.keys)
            }
            if (authors.isEmpty()) {
                showToast(R.string.follow_timeline_error_follow_no_author, Toast.LENGTH_SHORT)
                return@setOnClickListener
            }

            AppLogger.instance.debug(this, "follow authors $authors")

            // Not logged in: a login dialog opens, and the follow runs only if it reports
            // RESULT_OK. The observer is bound to the view lifecycle, so it does not outlive this
            // view.
            if (!AccountRepository.isLoggedIn()) {
                val dialog = LoginDialogFragment2.newInstance()
                dialog.actionResult.removeObservers(viewLifecycleOwner)
                dialog.actionResult.observe(viewLifecycleOwner, Observer {
                    if (it == Activity.RESULT_OK) {
                        viewModel.followAuthors(authors)
                        AnalyticsManager.getOrCreate(view.context).dispatchEvent(
                            action = "click_all_follow_button",
                            data = listOf(
                                "follow_type" to if (isCardMode()) "not_follow" else "followed",
                                "follow_number" to authors.size.toString()
                            )
                        )
                    }
                })
                dialog.showWithAction(childFragmentManager)
            } else {
                viewModel.followAuthors(authors)
                AnalyticsManager.getOrCreate(view.context).dispatchEvent(
                    action = "click_all_follow_button",
                    data = listOf(
                        "follow_type" to if (isCardMode()) "not_follow" else "followed",
                        "follow_number" to authors.size.toString()
                    )
                )
            }
        }
        // Follow-all applies only in timeline mode and follows every author the timeline adapter
        // lists as unfollowed.
        followAll.setOnClickListener {
            if (isCardMode()) {
                return@setOnClickListener
            }
            onFollowAll(timelineAdapter.unfollowedIds)
        }

        val gestureDetector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent?): Boolean {
                    if (!isResumed) {
                        return true
                    }
                    // Scrolling is skipped when the list has no children.
                    if (recyclerView.childCount != 0) {
                        recyclerView.scrollToPosition(0)
                    }
                    return true
                }
            }
        )
        title.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            // Returns true so the title consumes every touch. The detector then sees the whole
            // gesture sequence it needs to spot a double tap.
            true
        }

        // bind view model.
        bindViewModels()
        // Picks the initial layout before any data arrives. The observers may switch it later once
        // responses come back.
        if (isCardMode()) {
            // show custom follow page when user not login, or login but not follow anyone.
            showCardLayout()
        } else {
            showTimelineLayout()
        }
    }

    override fun onResume() {
        super.onResume()
        logVisitEvent()
        // The first resume while visible loads the feed once. Later visibility changes refresh
        // through setUserVisibleHint.
        if (!dataLoaded && userVisibleHint) {
            refreshFeed()
            dataLoaded = true
        }
        // Called from onResume, onPause and setUserVisibleHint, so page start and end events
        // follow both the lifecycle and tab visibility.
        trackPageExposure()
    }

    override fun onPause() {
        super.onPause()
        trackPageExposure()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Becoming visible while already resumed reloads the feed and logs a visit. Becoming
        // visible before resume is handled in onResume.
        if (isVisibleToUser && isResumed) {
            refreshFeed()
            logVisitEvent()
        }
        trackPageExposure()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun bindViewModels() {
        // The timeline stream carries recommend cards. It ends the refresh animation even when the
        // result is dropped because timeline mode is active.
        viewModel.timeline.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                ApiResponse.ResponseStatus.Success -> {
                    refreshLayout.finishRefresh()
                    if (!isCardMode()) {
                        return@Observer
                    }
                    val data = it.data ?: return@Observer
                    // A Set operation is a fresh first page, so the card layout is put back in
                    // place. Later pages only append through the differ.
                    if (it.operation == ApiResponse.ResponseOperation.Set) {
                        showCardLayout()
                    }
                    cardAdapter.getDiffer().submitList(data)
                    // Registers selection entries for new cards only. Selections on cards already
                    // loaded are kept.
                    addSelectStates(data)
                }
                ApiResponse.ResponseStatus.Error -> {
                    refreshLayout.finishRefresh()
                    it.showErrorToast(context)
                }
                else -> {}
            }
        })

        viewModel.followResult.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                ApiResponse.ResponseStatus.Success -> {
                    showToast(R.string.follow_timeline_follow_success, Toast.LENGTH_SHORT)
                    // In card mode a follow can move the user out of card mode, so the whole feed
                    // reloads and re-checks isCardMode.
                    if (recyclerView.adapter == cardAdapter) {
                        refreshFeed()
                    } else {
                        // update follow states.
                        val follows = AuthorRepository.recentAuthorFollowStates.snapshot()
                        timelineAdapter.updateFollowStates(follows)
                        // A Set operation still triggers a full reload.
                        if (it.operation == ApiResponse.ResponseOperation.Set) {
                            refreshFeed()
                        }
                    }
                }
                ApiResponse.ResponseStatus.Error -> {
                    it.showErrorToast(context)
                }
                else -> {}
            }
        })

        // Recommended authors fill the timeline header. followAll is shown only when at least one
        // author came back.
        viewModel.recommend.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                ApiResponse.ResponseStatus.Success -> {
                    val data = it.data ?: return@Observer
                    if (isCardMode()) {
                        return@Observer
                    }
                    showTimelineLayout()
                    timelineAdapter.setAuthors(data)
                    followAll.setVisible(data.isNotEmpty())
                }
                ApiResponse.ResponseStatus.Error -> {
                    it.showErrorToast(context)
                }
                else -> {}
            }
        })

        viewModel.stories.observe(viewLifecycleOwner, Observer {
            when (it.status) {
                ApiResponse.ResponseStatus.Success -> {
                    refreshLayout.finishRefresh()
                    if (isCardMode()) {
                        return@Observer
                    }
                    val data = it.data ?: return@Observer
                    // Set replaces the list with a first page. Other operations submit the longer
                    // list the view model built.
                    if (it.operation == ApiResponse.ResponseOperation.Set) {
                        showTimelineLayout()
                    }
                    timelineAdapter.differ.submitList(data)
                }
                ApiResponse.ResponseStatus.Error -> {
                    it.showErrorToast(context)
                }
                else -> {}
            }
        })
    }

    override fun onFollowStatesUpdated(cardId: Int, states: Map<Int, Boolean>) {
        AppLogger.instance.debug(this, "on select states changed. before: $selectStates. new: $states")
        // Merges the new flags into the card's existing map, so authors not in states keep their
        // earlier choice.
        val origin = selectStates[cardId] ?: mutableMapOf<Int, Boolean>()
        origin.putAll(states)
        selectStates[cardId] = origin
        // Ends true in timeline mode. In card mode it ends false as soon as any author in any card
        // is selected, and stays true when none is.
        follow.isSelected = true
        if (isCardMode()) {
            for (it in selectStates.values) {
                for (selected in it.values) {
                    if (selected) {
                        follow.isSelected = false
                        return
                    }
                }
            }
        }
    }

    override fun onStoryClick(story: Story) {
        val context = context ?: return
        // Opens the player on this story using the recommend pager. Its storyId is the fallback
        // when the story cannot be placed in the pager.
        val player = StoryVideoListFragment.create(
            story,
            StoryRepository.recommendPager,
            fallbackId = story.storyId
        )
        player.launchCutout(context)
        AnalyticsManager.getOrCreate(context).dispatchEvent(
            action = "click_video_item",
            data = listOf(
                "video_id" to story.storyId.toString(),
                "author_id" to story.authorUid.toString(),
                "video_location" to "follow_tab"
            )
        )
    }

    override fun onFollowClick(authorId: Int, follow: Boolean) {
        // Follows this one author through the same view model path as bulk follow. The follow flag
        // passed in is not used here.
        viewModel.followAuthors(setOf(authorId))
        context?.let { context ->
            AnalyticsManager.getOrCreate(context).dispatchEvent(
                action = "click_follow_button",
                data = listOf(
                    "author_id" to authorId.toString(),
                    "player_type" to "none",
                    "button_location" to "follow_tab"
                )
            )
        }
    }

    override fun onAuthorClick(authorId: Int) {
        val context = context ?: return
        val author = AuthorFragment.newInstance(authorId)
        author.launchInHost(context)
    }

    override fun onFollowAll(authorIds: Set<Int>) {
        // Unlike single follows, this call passes an extra true argument to followAuthors.
        viewModel.followAuthors(authorIds, true)
        context?.let { context ->
            AnalyticsManager.getOrCreate(context).dispatchEvent(
                action = "click_all_follow_button",
                data = listOf(
                    "follow_type" to if (isCardMode()) "not_follow" else "followed",
                    "follow_number" to authorIds.size.toString()
                )
            )
        }
    }

    // True when the recommend cards are shown: not logged in, or logged in and following nobody.
    private fun isCardMode(): Boolean {
        // When the user value has not loaded yet, followCount is null, so the check is false. A
        // logged-in user then gets timeline mode until the value arrives.
        return !AccountRepository.isLoggedIn() || UserRepository.userLiveData.value?.followCount == 0
    }

    private fun refreshFeed() {
        if (isCardMode()) {
            // Card mode loads one stream. Timeline mode loads the author header and the story grid
            // separately, and each has its own observer.
            viewModel.loadTimeline()
        } else {
            viewModel.loadRecommend()
            viewModel.loadStories()
        }
    }

    private fun loadNextPage() {
        if (isCardMode()) {
            // Card pages go on from the weight of the last card shown. An empty list passes null.
            val latest = cardAdapter.getDiffer().currentList.lastOrNull()
            viewModel.loadTimelineFrom(latest?.weight)
        } else {
            viewModel.loadMoreStories()
        }
    }

    private fun showCardLayout() {
        recyclerView.setBackgroundColor(Color.parseColor("#f4f4f4"))
        // The manager and adapter are set only when they differ, because setting them again would
        // throw away the list's current views and scroll state.
        if (recyclerView.layoutManager != cardLayoutManager) {
            recyclerView.layoutManager = cardLayoutManager
        }
        if (recyclerView.adapter != cardAdapter) {
            recyclerView.adapter = cardAdapter
        }
        // Both decorations are removed before one is added, so repeated calls never stack the same
        // decoration twice.
        recyclerView.removeItemDecoration(cardItemDecoration)
        recyclerView.removeItemDecoration(timelineItemDecoration)
        recyclerView.addItemDecoration(cardItemDecoration)

        actionContainer.visibility = View.VISIBLE
        followAll.visibility = View.GONE
    }

    private fun showTimelineLayout() {
        recyclerView.setBackgroundColor(Color.WHITE)
        if (recyclerView.layoutManager != timelineLayoutManager) {
            recyclerView.layoutManager = timelineLayoutManager
        }
        if (recyclerView.adapter != timelineAdapter) {
            recyclerView.adapter = timelineAdapter
        }
        // Same removal order as showCardLayout. After it, only the grid spacing decoration stays
        // attached.
        recyclerView.removeItemDecoration(cardItemDecoration)
        recyclerView.removeItemDecoration(timelineItemDecoration)
        recyclerView.addItemDecoration(timelineItemDecoration)

        actionContainer.visibility = View.GONE
        // Follow-all is shown only when the header has authors; the scroll listener then refines
        // this by position.
        followAll.setVisible(timelineAdapter.authors.isNotEmpty())
    }

    private fun addSelectStates(data: List<FollowRecommendCard>) {
        data.forEach { card ->
            if (selectStates.containsKey(card.id)) {
                return@forEach
            }
            val states = mutableMapOf<Int, Boolean>()
            card.authorList.forEach {
                states[it.id] = it.isSelected
            }
            selectStates[card.id] = states
        }
    }

    private fun logVisitEvent() {
        // Only visits that are resumed and visible count, so a hidden tab that resumes logs
        // nothing.
        if (!isResumed || !userVisibleHint) {
            return
        }
        val context = context ?: return
        AnalyticsManager.getOrCreate(context).dispatchEvent(
            action = "visit_follow_tab",
            data = listOf(
                "follow_type" to if (isCardMode()) "not_follow" else "followed"
            )
        )
    }

    private fun trackingPageName(): String {
        // The page name depends on the mode at the time of the call, so start and end can carry
        // different names if the mode changes while visible.
        return if (isCardMode()) {
            "关注页_作者"
        } else {
            "关注页_视频"
        }
    }

    // The page-start event fires only when resumed and visible. The page-end event fires once
    // either is lost.
    private fun trackPageExposure() {
        if (isResumed && userVisibleHint) {
            context?.let { context ->
                AnalyticsManager.getOrCreate(context).onPageStart(trackingPageName())
            }
        }
        // The two conditions are exact opposites, so each call sends exactly one of start or end.
        if (!isResumed || !userVisibleHint) {
            context?.let { context ->
                AnalyticsManager.getOrCreate(context).onPageEnd(trackingPageName())
            }
        }
    }

    // Keeps the library default offsets, which are all zero. Card mode gets a decoration slot that
    // adds no spacing.
    class NoOpItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
        }
    }
}
