/*
 * Shows a two-column grid of discovery content fed by the view model's categories and header
 * LiveData. Data loads on pull-to-refresh, when the page becomes visible, and page by page as the
 * list nears its end. initViews sets the lateinit view model, layout manager and adapter, and must
 * run before loadData or the observers do anything. The adapter reports clicks back through the
 * DiscoveryListener methods, which open author, story or banner pages or run the follow flow
 * behind login. Visibility, meaning both userVisibleHint and the resumed state, drives reloads,
 * the one-shot scroll to the top and the analytics page events.
 */
package com.veltadex.juvenile.ui.discovery

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.StoryRepository.DiscoveryStoryPager
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.author2.AuthorFragment
import com.veltadex.juvenile.ui.dialog.NotificationAlert
import com.veltadex.juvenile.ui.login.LoginDialogFragment2
import com.veltadex.juvenile.ui.model.DiscoveryEvent
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.player.StoryVideoListFragment
import com.veltadex.juvenile.ui.slideguide.EndlessScrollListener
import com.veltadex.juvenile.ui.web.BrowserFragment
import com.veltadex.juvenile.ui.widget.LoadingHeader
import kotlinx.android.synthetic.main.fragment_discovery.*

class DiscoveryFragment : BaseFragment(), DiscoveryListener {

    override fun getLayoutRes(): Int
        = R.layout.fragment_discovery

    private lateinit var viewModel: DiscoveryViewModel
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var adapter: DiscoveryAdapter
    // Starts true so the first successful list load after creation calls scrollToPosition(0). It is set again
    // each time the page becomes visible and cleared after one use.
    private var pendingScrollToTop = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewCompat.setOnApplyWindowInsetsListener(view, PaddingInsetsListener)
    }

    override fun initViews() {
        viewModel = ViewModelProviders.of(this).get(DiscoveryViewModel::class.java)

        layoutManager = GridLayoutManager(context, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // View type 0 fills both columns, and every other type takes one of the two. For
            // example, a type-0 item at position 0 fills its own row, and the type-1 items after
            // it fill the rows two at a time.
            override fun getSpanSize(position: Int): Int = if (adapter.getItemViewType(position) == 0) 2 else 1
        }

        discoveryList.run {
            layoutManager = this@DiscoveryFragment.layoutManager
            adapter = DiscoveryAdapter(this@DiscoveryFragment, object : ListUpdateCallback {
                override fun onInserted(position: Int, count: Int) {
                    // Scroll back to the top after a change starting at the first position
                    if (position == 0) {
                        // The scroll runs 500 ms later, and only if the fragment is still visible
                        // at that moment.
                        postDelayed({
                            if (isVisible) {
                                discoveryList.scrollToPosition(0)
                            }
                        }, 500L)
                    }
                }

                override fun onChanged(position: Int, count: Int, payload: Any?) {
                }

                override fun onRemoved(position: Int, count: Int) {
                }

                override fun onMoved(fromPosition: Int, toPosition: Int) {
                }
            }).also { this@DiscoveryFragment.adapter = it }

            // Nearing the end of the list asks the view model for the next page, and the new items
            // arrive through the categories observer.
            addOnScrollListener(EndlessScrollListener {
                viewModel.loadNext()
            })

            addItemDecoration(object : RecyclerView.ItemDecoration() {
                // This is 5 dp converted to pixels, or 0 if the fragment has no context when the
                // decoration is created.
                private val spacing = this@DiscoveryFragment.context?.let { dpToPx(it, 5f) } ?: 0
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val position = parent.getChildAdapterPosition(view)
                    if (this@DiscoveryFragment.adapter.getItemViewType(position) == 1) {
                        // Only type-1 cells get side offsets, and (position - 1) % 2 picks the
                        // column, which assumes one full-width item comes before them. With
                        // spacing 10: position 1 gives 0, so left is 30 and right is 5; position 2
                        // gives 1, so right is 30 and left is 5.
                        if ((position - 1) % 2 != 0) {
                            outRect.right = spacing * 3
                            outRect.left = (spacing.toFloat() / 2).toInt()
                        } else {
                            outRect.left = spacing * 3
                            outRect.right = (spacing.toFloat() / 2).toInt()
                        }
                    }
                }
            })
        }

        refreshLayout.run {
            // Pull-to-refresh is enabled only when this fragment sits inside a parent fragment.
            // Load-more stays off because the scroll listener does the paging.
            setEnableRefresh(parentFragment != null)
            setEnableLoadMore(false)
            setEnableOverScrollBounce(false)
            setOnRefreshListener { loadData() }
        }

        // This needs the fragment to be attached, or context!! throws.
        refreshLayout.setRefreshHeader(LoadingHeader(context!!))
        observeViewModel()
        // Shown before its views existed, the page loads now.
        if (userVisibleHint) loadData()
    }

    override fun onResume() {
        super.onResume()

        // When the fragment is resumed and visible, trackPageExposure sends onPageStart here.
        trackPageVisit()
        trackPageExposure()
    }

    override fun onPause() {
        super.onPause()
        // onPageEnd is sent once the fragment is no longer both resumed and visible.
        trackPageExposure()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Each time the page is shown, categories and header reload and the scrollToPosition(0) flag is re-armed.
        // trackPageExposure runs on both show and hide.
        if (isVisibleToUser) {
            // Before initViews there is no view model yet; initViews loads then.
            if (::viewModel.isInitialized) loadData()
            pendingScrollToTop = true
            trackPageVisit()
        }

        // This also runs on hide, where the resumed-and-visible check fails and onPageEnd is sent.
        trackPageExposure()
    }

    private fun loadData() {
        // Both requests start together, and their results arrive separately through the two
        // observers below.
        viewModel.reload()
        viewModel.loadDiscoveryInfo()
    }

    private fun observeViewModel() {
        // The observers are tied to viewLifecycleOwner, so they stop once the view is destroyed
        // and never touch views that are gone.
        viewModel.categories.observe(viewLifecycleOwner, Observer { response ->
            refreshLayout
                .run {
                    // Every status other than Loading calls finishRefresh(), so Error ends the same way as
                    // Success.
                    if (response.status == ApiResponse.ResponseStatus.Loading) {
                        autoRefreshAnimationOnly()
                    } else {
                        finishRefresh()
                    }
                }

            when (response.status) {
                ApiResponse.ResponseStatus.Success -> {
                    // If the new list inserts at position 0, the delayed scroll in the adapter
                    // callback also fires.
                    adapter.submitList(response.data)
                    // Only the first Success after the flag is armed calls scrollToPosition(0). Later pages keep
                    // their position.
                    if (pendingScrollToTop) {
                        discoveryList.scrollToPosition(0)
                        pendingScrollToTop = false
                    }
                }
                ApiResponse.ResponseStatus.Error -> {
                    response.error?.run {
                        showError(this, context)
                    }
                }
                else -> {
                }
            }
        })

        // Error and data are handled independently, so a single emission can both show an error
        // and set the header.
        viewModel.discoveryHeader.observe(viewLifecycleOwner, Observer {
            it.error?.run {
                showError(this, context)
            }
            it.data?.run {
                adapter.setHeader(this)
            }
        })
    }

    override fun onFollowClick(authorId: Int, follow: Boolean) {
        if (!AccountRepository.isLoggedIn()) {
            val loginDialog = LoginDialogFragment2.newInstance()
            // Each follow tap made while logged out opens a new dialog and adds a new observer for
            // its result.
            loginDialog.showWithAction(childFragmentManager, "follow_button")
            // Only RESULT_OK applies the follow. The follow alert is not shown on this path.
            loginDialog.actionResult.observe(viewLifecycleOwner, Observer {
                if (it == Activity.RESULT_OK) {
                    viewModel.updateFollow(authorId, follow)
                }
            })
        } else {
            viewModel.updateFollow(authorId, follow)
            // The follow alert is shown only when following, never when unfollowing.
            if (follow) {
                context?.also {
                    NotificationAlert.maybeShowFollowAlert(it)
                }
            }
        }
    }

    override fun onAuthorClick(authorId: Int) {
        context?.also { context ->
            AuthorFragment.newInstance(authorId).launchInHost(context)
            // This is reached only inside context?.also, so the context!! in trackAuthorClick has
            // a value here.
            trackAuthorClick(authorId)
        }
    }

    override fun onStoryClick(discoveryId: Int, story: Story?) {
        context?.also { context ->
            StoryVideoListFragment.create(
                dataSource = DiscoveryStoryPager(discoveryId)
            ).launchCutout(context)
        }
    }

    override fun onBannerClick(event: DiscoveryEvent) {
        context?.also { context ->
            BrowserFragment.newInstance(
                url = event.targetUrl,
                codeData = null,
                from = "discover_page"
            ).launchInHost(context)
            // The banner id is sent as a string with the click event.
            AnalyticsManager.getOrCreate(context)
                .dispatchEvent(
                    "click_discover_banner",
                    listOf("banner_id" to event.id.toString())
                )
        }
    }

    private fun trackAuthorClick(authorId: Int) {
        AnalyticsManager.getOrCreate(context!!).dispatchEvent(
            action = "click_author_info",
            data = listOf(
                "author_id" to authorId.toString(),
                "player_type" to "none",
                "info_location" to "discover_page"
            )
        )
    }

    private fun trackPageVisit() {
        // This is called from both onResume and setUserVisibleHint(true), so the event fires on
        // whichever of the two makes both conditions true.
        if (userVisibleHint && isResumed) {
            AnalyticsManager.getOrCreate(context!!).dispatchEvent(
                action = "visit_discover_page",
                data = emptyList()
            )
        }
    }

    private fun trackPageExposure() {
        if (isResumed && userVisibleHint) {
            context?.also {
                AnalyticsManager.getOrCreate(it).onPageStart("发现页")
            }
        }
        // This condition is the exact opposite of the one above, so each call sends either
        // onPageStart or onPageEnd, never both. For example, onResume while visible sends start,
        // and the onPause that follows sends end because isResumed is then false.
        if (!isResumed || !userVisibleHint) {
            context?.also {
                AnalyticsManager.getOrCreate(it).onPageEnd("发现页")
            }
        }
    }

    companion object {
        fun newInstance() = DiscoveryFragment()
    }
}
