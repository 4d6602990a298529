/*
 * Shows one ranking list, either authors or stories, chosen by a name stored in the fragment
 * arguments, and sends row actions from the adapter to DiscoveryViewModel and analytics. initViews
 * reads the type, wires the back buttons, the list and a toolbar fade driven by scrolling, then
 * subscribes to the view model's LiveData and starts the first load. Every later method branches
 * on the same listType, so initViews must have set it first. Like and follow taps from logged-out
 * users open a login dialog and repeat the action and reload on success. onStart and onStop switch
 * the window to a translucent status bar with light icons and back again.
 */
package com.veltadex.juvenile.ui.discovery2

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.AuthorRepository
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.data.StoryRepository.StaticStoryPager
import com.veltadex.juvenile.ui.author2.AuthorFragment
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.dialog.NotificationAlert
import com.veltadex.juvenile.ui.login.LoginDialogFragment2
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.player.StoryVideoListFragment
import kotlin.math.abs
import kotlin.math.min

class RankListFragment : BaseFragment(), RankActionListener {

    companion object {

        /**
         * The type is stored as its enum name under "list_type" so it can live in the argument
         * Bundle; initViews turns it back into a ListType with valueOf.
         */
        private fun newInstance(type: ListType): RankListFragment {
            val rankListFragment = RankListFragment()
            val bundle = Bundle()
            bundle.putString("list_type", type.name)
            rankListFragment.arguments = bundle
            return rankListFragment
        }

        fun newAuthorInstance(): RankListFragment {
            return newInstance(ListType.Author)
        }

        fun newStoryInstance(): RankListFragment {
            return newInstance(ListType.Story)
        }
    }

    /**
     * Selects which view model streams, adapter rows, title and analytics page name the fragment
     * uses.
     */
    enum class ListType {
        Author, Story;
    }

    private lateinit var listType: ListType

    private lateinit var adapter: RankListAdapter

    /**
     * The same value is sent to onPageStart in onResume and to onPageEnd in onPause.
     */
    private val pageName: String
        get() {
            return when (listType) {
                ListType.Author -> "作者排行榜"
                ListType.Story -> "视频排行榜"
            }
        }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_rank_list
    }

    private lateinit var viewModel: DiscoveryViewModel

    override fun initViews() {
        // Scoped to this fragment, so the loaded lists and states live in a view model owned by
        // this fragment rather than by the activity.
        viewModel = ViewModelProviders.of(this).get(DiscoveryViewModel::class.java)

        // There are two back buttons, this one over the list and one inside the toolbar; the
        // scroll listener below fades from one to the other.
        val back = requireView().findViewById<ImageView>(AppResources.ViewIds.back)

        back.setOnClickListener {

            activity?.onBackPressed()
        }

        val backToolbar = requireView().findViewById<ImageView>(AppResources.ViewIds.toolbarBack)

        backToolbar.setOnClickListener {

            activity?.onBackPressed()
        }

        // With no argument the fragment shows a toast and returns, leaving listType, the adapter
        // and the observers unset.
        val typeString = arguments?.getString("list_type", null)

        if (typeString == null) {
            showToast(this, "无效的排行榜类型", Toast.LENGTH_SHORT)
            return
        }

        // valueOf throws IllegalArgumentException for any name other than exactly Author or Story.
        listType = ListType.valueOf(typeString)

        val title = requireView().findViewById<TextView>(AppResources.ViewIds.title)

        title.setText(if (listType == ListType.Author) R.string.rank_list_title_author else R.string.rank_list_title_story)

        // The adapter gets this fragment as its RankActionListener, so row taps arrive in
        // onLikeChanged, onStoryClick, onFollowClick and onAuthorClick.
        adapter = RankListAdapter(listType, this)

        val recyclerView = requireView().findViewById<RecyclerView>(AppResources.ViewIds.recyclerView)

        recyclerView.adapter = adapter

        recyclerView.layoutManager = LinearLayoutManager(context)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // Running sum of the vertical scroll deltas; the listener only receives deltas, so
            // this sum stands in for the list's scroll offset.
            private var totalDy = 0


            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                totalDy += dy

                // The fade ratio is distance scrolled over toolbar height: with a 200 px toolbar
                // and 50 px scrolled it is 0.25, so the toolbar gets alpha 0.25 and the list's
                // back button 0.75; past 200 px the next line clamps it to 1.
                val alpha = abs(totalDy).toFloat() / requireView().findViewById<FrameLayout>(AppResources.ViewIds.toolbarContainer).height

                val toolbarAlpha = min(1.0f, alpha)

                // 0.0 -> 1.0
                requireView().findViewById<FrameLayout>(AppResources.ViewIds.toolbarContainer).alpha = toolbarAlpha

                // 1.0 -> 0.0
                requireView().findViewById<ImageView>(AppResources.ViewIds.back).alpha = 1.0f - toolbarAlpha
            }
        })

        // Both calls read listType, so they can only run after it has been set above.
        observeData()

        loadData()
    }

    override fun onResume() {
        super.onResume()

        // If the fragment has no context, no page event is sent.
        context?.let {
            AnalyticsManager.getOrCreate(it)
                    .onPageStart(pageName)
        }
    }

    override fun onPause() {
        super.onPause()

        context?.let {
            AnalyticsManager.getOrCreate(it)
                    .onPageEnd(pageName)
        }
    }

    override fun onStart() {
        super.onStart()

        // Pushes cached follow or like states into the adapter each time the fragment starts
        // again, so changes made on other screens while it was stopped are shown.
        syncFollowStates()


        // Lets the layout draw under a translucent status bar; onStop clears the same two flags.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //动态状态栏icon颜色
            var flags = activity?.window?.decorView?.systemUiVisibility ?: 0
            // Clears only the light-status-bar bit, which gives light status icons, and keeps
            // every other system UI bit already set.
            flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

            activity?.window?.decorView?.systemUiVisibility = flags
        }

    }

    override fun onStop() {
        super.onStop()

        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Replaces the whole visibility value with just the light-status-bar flag, which
            // brings back dark icons; any other bits that were set before onStart are not
            // restored.
            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Only the two streams for the current type are observed, each tied to viewLifecycleOwner; a
     * response can carry an error, data or both, and each part is handled.
     */
    private fun observeData() {

        when (listType) {

            ListType.Author -> {

                viewModel.authors

                        .observe(viewLifecycleOwner, androidx.lifecycle.Observer { response ->

                            response.error?.let { it.showError(context) }

                            // Non-null data goes to the adapter's author list; follow states
                            // arrive on their own stream below and are passed to the adapter
                            // separately.
                            response.data?.let { adapter.authorRankList.submitList(it) }
                        })

                viewModel.authorFollowStates.observe(viewLifecycleOwner, androidx.lifecycle.Observer {

                    adapter.updateAuthorFollow(it)
                })
            }

            ListType.Story -> {

                viewModel.stories.observe(viewLifecycleOwner, androidx.lifecycle.Observer { response ->

                    response.error?.let { it.showError(context) }

                    response.data?.let { adapter.storyRankList.submitList(it) }
                })

                viewModel.storyLikeStates.observe(viewLifecycleOwner, androidx.lifecycle.Observer {

                    adapter.updateStoryLike(it)
                })
            }
        }
    }

    /**
     * Called from initViews and again after a successful login from a like or follow tap, so the
     * list is fetched again once the user is signed in.
     */
    private fun loadData() {

        when (listType) {

            ListType.Author -> {

                viewModel.loadAuthors()
            }

            ListType.Story -> {

                viewModel.loadStories()
            }
        }
    }

    /**
     * A logged-out user gets the login dialog; only a RESULT_OK result performs the like and
     * reloads, and a null or any other result does nothing.
     */
    override fun onLikeChanged(position: Int, story: Story, liked: Boolean) {
        if (!AccountRepository.isLoggedIn()) {
            val dialogFragment = LoginDialogFragment2.newInstance()

            // Removes any observers this view owner already has on actionResult before adding the
            // one below, so one result triggers only one like.
            dialogFragment.actionResult.removeObservers(viewLifecycleOwner)

            dialogFragment.actionResult.observe(viewLifecycleOwner, Observer {

                if (it != null && it == Activity.RESULT_OK) {

                    viewModel.likeStory(story.storyId, liked)

                    loadData()
                }
            })

            dialogFragment.showWithAction(childFragmentManager, "like_button")
        } else {
            viewModel.likeStory(story.storyId, liked)

            // button_status is taken from the story's currentUserSupported value as passed in, and
            // the location is always "video_rank".
            context?.let {
                AnalyticsManager.getOrCreate(it)
                        .dispatchEvent("click_like_button", listOf(
                                "video_id" to story.storyId.toString(),
                                "author_id" to story.authorUid.toString(),
                                "button_status" to if (story.currentUserSupported) {
                                    "clicked"
                                } else {
                                    "un-clicked"
                                },
                                "button_location" to "video_rank"
                        ))
            }
        }
    }

    /**
     * Opens a player over every story now in the list, starting at the tapped one; entries whose
     * data is null are dropped by filterNotNull.
     */
    override fun onStoryClick(story: Story) {
        val data = adapter.storyRankList.currentList

        val stories = data.map { it.data }.filterNotNull()

        context?.let {
            val fragment = StoryVideoListFragment.create(story, StaticStoryPager(stories), null, story.storyId)

            fragment.launchCutout(it)

            AnalyticsManager.getOrCreate(it).dispatchEvent("click_video_item", listOf(
                    "video_id" to story.storyId.toString(),
                    "author_id" to story.authorUid.toString(),
                    "video_location" to "video_rank"
            ))
        }
    }

    /**
     * Uses the same login gate as onLikeChanged, but here the observer is added after the dialog
     * is shown and earlier observers are not removed.
     */
    override fun onFollowClick(authorId: Int, follow: Boolean) {
        if (!AccountRepository.isLoggedIn()) {
            val dialogFragment = LoginDialogFragment2.newInstance()

            dialogFragment.showWithAction(childFragmentManager, "follow_button")

            dialogFragment.actionResult.observe(viewLifecycleOwner, Observer {

                if (it != null && it == Activity.RESULT_OK) {

                    viewModel.followAuthor(authorId)

                    loadData()
                }
            })
        } else {
            // followAuthor receives only the id; the follow flag is used here only to decide
            // whether to offer the notification alert.
            viewModel.followAuthor(authorId)

            if (follow) {

                // A null context returns from the whole method, so neither the alert nor the
                // analytics event is sent.
                val alertContext = context ?: return

                NotificationAlert.maybeShowFollowAlert(alertContext)
            }

            context?.let {

                AnalyticsManager.getOrCreate(it)
                        .dispatchEvent("click_follow_button", listOf(
                                "author_id" to authorId.toString(),
                                "player_type" to "none",
                                "button_location" to "author_rank"
                        ))
            }
        }
    }

    override fun onAuthorClick(authorId: Int) {
        context?.let {
            // Without a context nothing is opened.
            AuthorFragment.newInstance(authorId).launchInHost(it)
        }
    }

    /**
     * Reads the repositories' in-memory caches instead of the view model, so states changed on
     * other screens reach the adapter without a reload.
     */
    private fun syncFollowStates() {

        when (listType) {
            ListType.Author -> {
                // 更新作者关注状态
                adapter.updateAuthorFollow(AuthorRepository.recentAuthorFollowStates.snapshot().toList())
            }

            ListType.Story -> {

                adapter.updateStoryLike(StoryRepository.supportCache.snapshot().toList())
            }
        }

    }
}
