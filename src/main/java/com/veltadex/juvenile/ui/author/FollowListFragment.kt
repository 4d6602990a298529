/*
 * Shows a paged list of followed authors from AuthorViewModel, loading more pages from a scroll
 * listener. Observers bound in initViews drive the loading view, the empty hint, the list contents
 * and the title's follow count. Following requires login; clicking an author opens its page and
 * sends an analytics event. Once data has arrived, each later resume asks the view model to
 * refresh follow state. Page start and end events are paired in onResume and onPause.
 */
package com.veltadex.juvenile.ui.author

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.UserRepository
import com.veltadex.juvenile.ui.author2.AuthorActionListener
import com.veltadex.juvenile.ui.author2.AuthorAdapter
import com.veltadex.juvenile.ui.author2.AuthorFragment
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.dialog.NotificationAlert
import com.veltadex.juvenile.ui.login.LoginDialogFragment2
import com.veltadex.juvenile.ui.slideguide.EndlessScrollListener
import kotlinx.android.synthetic.main.fragment_account_follow.*

class FollowListFragment : BaseFragment(), AuthorActionListener {

    private lateinit var viewModel: AuthorViewModel

    private lateinit var adapter: AuthorAdapter

    // Set once the list has loaded, so the follow state is refreshed on resume.
    private var needsRefresh = false

    override fun getLayoutRes(): Int = R.layout.fragment_account_follow

    // needsRefresh is reset here so a re-created view skips refreshing until its list loads again.
    // The adapter is assigned before bindObservers because the observers call it.
    override fun initViews() {
        needsRefresh = false
        viewModel = ViewModelProviders.of(this).get(AuthorViewModel::class.java)
        back.setOnClickListener {
            activity?.onBackPressed()
        }
        followList.run {
            layoutManager = LinearLayoutManager(this@FollowListFragment.context)
            // Inside run, a bare adapter means the RecyclerView's own property, so also copies the
            // new adapter into this fragment's field.
            adapter = AuthorAdapter(this@FollowListFragment).also {
                this@FollowListFragment.adapter = it
            }
            addOnScrollListener(EndlessScrollListener { viewModel.loadMoreAuthors() })
        }
        bindObservers()
        viewModel.loadAuthors()
    }

    private fun bindObservers() {
        viewModel.authorsResult.observe(viewLifecycleOwner, Observer {
            // Only the Loading status shows the indicator; success and error both hide it.
            if (it.status == ApiResponse.ResponseStatus.Loading) {
                loadingView.show()
            } else {
                loadingView.hide()
            }
            it.error?.apply {
                this.showError(context)
            }
            // An empty list still gets submitted and shows the empty hint, and any delivered data
            // enables refresh on resume.
            it.data?.apply {
                emptyHint.setVisible(this.isEmpty())
                adapter.submitList(this)
                needsRefresh = true
            }
        })
        viewModel.followResult
            .observe(viewLifecycleOwner, Observer {
                // Replaces a single author's entry rather than reloading the list.
                adapter.updateAuthor(it)
            })
        UserRepository.userLiveData.observe(viewLifecycleOwner, Observer {
            with(title) {
                // A followCount of 12, for example, is formatted into the title string as "12".
                text = getString(R.string.account_follow_title, it.followCount.toString())
            }
        })
    }

    override fun onFollowClick(authorId: Int, follow: Boolean) {
        // When logged out, the login dialog opens and no follow toggle is requested.
        if (!AccountRepository.isLoggedIn()) {
            LoginDialogFragment2.newInstance().showWithAction(
                childFragmentManager,
                "follow_button"
            )
            return
        }
        viewModel.toggleFollow(authorId, follow)
        if (follow) {
            // The toggle is already requested before this line, and the alert is only considered
            // when following, not when unfollowing.
            NotificationAlert.maybeShowFollowAlert(context ?: return)
        }
    }

    override fun onAuthorClick(authorId: Int) {
        // Navigation and tracking only happen while the fragment has a context.
        context?.let {
            AuthorFragment.newInstance(authorId).launchInHost(it)
            trackAuthorClick(authorId)
        }
    }

    private fun trackAuthorClick(authorId: Int) {
        val properties = listOf(
            "author_id" to authorId.toString(),
            "player_type" to "none",
            "info_location" to "follow_page"
        )
        AnalyticsManager.getOrCreate(context!!)
            .dispatchEvent("click_author_info", properties)
    }

    override fun onResume() {
        super.onResume()
        // This stays false on the first resume after initViews, so it doesn't duplicate the
        // initial load.
        if (needsRefresh) {
            viewModel.refreshFollowState()
        }
        // onPause reports the same page name, so start and end events match.
        context?.apply {
            AnalyticsManager.getOrCreate(this)
                .onPageStart("\u5173\u6ce8\u5217\u8868\u9875")
        }
    }

    override fun onPause() {
        super.onPause()
        context?.apply {
            AnalyticsManager.getOrCreate(this)
                .onPageEnd("\u5173\u6ce8\u5217\u8868\u9875")
        }
    }

    companion object {

        fun newInstance(): FollowListFragment {
            return FollowListFragment()
        }
    }
}
