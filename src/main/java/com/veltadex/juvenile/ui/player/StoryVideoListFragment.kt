/*
 * Drives a vertically paged list of story videos that runs either under a parent fragment or on
 * its own. initViews looks up a StoryPlayAction in StoryRepository.viewCache by the id that
 * create() put in the arguments. It then builds the view model, adapter, layout manager, snap
 * helper, video controller, scroll listeners, refresh header, observers and traffic-warning
 * dialog, in that order. Story lists flow from the view model's LiveData into the adapter. Scroll,
 * lifecycle and visibility callbacks decide when the center video plays, pauses or reports its
 * exit, gated by the shared listReady and autoPlay flags.
 */
package com.veltadex.juvenile.ui.player

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.core.math.MathUtils
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.MainActivity
import com.veltadex.juvenile.R
import com.veltadex.juvenile.model.ApiResponse as ApiError
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.autoDispose
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.StoryRepository.HomeStoryPager
import com.veltadex.juvenile.data.StoryRepository.InteractiveStoryPager
import com.veltadex.juvenile.data.StoryRepository.SingleStoryPager
import com.veltadex.juvenile.data.StoryRepository.StoryPager
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.data.UpdateManager.AppVersion
import com.veltadex.juvenile.data.UpdateManager
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.device.NotchUtil
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.author2.AuthorFragment
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.base.isTallScreen
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.dialog.NotificationAlert
import com.veltadex.juvenile.ui.dialog.TrafficWarning
import com.veltadex.juvenile.ui.home.HomeFragment
import com.veltadex.juvenile.ui.home.HomePlayerFragment
import com.veltadex.juvenile.ui.login.LinkLoginDialogFragment
import com.veltadex.juvenile.ui.login.LoginDialogFragment
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.model.StoryPlayAction
import com.veltadex.juvenile.ui.model.StorySourceEvent
import com.veltadex.juvenile.ui.share.ShareDialogFragment
import com.veltadex.juvenile.ui.slideguide.EndlessScrollListener
import com.veltadex.juvenile.ui.slideguide.SlideGuide
import com.veltadex.juvenile.ui.update.UpdateDialogFragment
import com.veltadex.juvenile.ui.web.BrowserFragment
import com.veltadex.juvenile.ui.widget.LoadingHeader
import com.veltadex.juvenile.ui.widget.PageSnapHelper
import com.veltadex.juvenile.ui.widget.StoryVideoController
import com.veltadex.juvenile.ui.widget.StoryVideoListLayoutManager
import com.veltadex.juvenile.ui.widget.quiz.Answer
import com.veltadex.library.social.Result
import com.veltadex.library.social.share.ShareContent
import com.veltadex.library.social.share.ShareResultListener
import com.veltadex.player.api.Player
import com.veltadex.player.event.PlayerListenerAdapter
import com.veltadex.player.model.MediaSource
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_story_video_list.*

class StoryVideoListFragment : BaseFragment(), VideoListContract, StoryVideoListLayoutManager.LayoutCompletedListener {

    // Created in initViewModel. Its source is the resolved action's pager, and alternatePlayer is
    // true only when this fragment has no parent fragment.
    private lateinit var viewModel: StoryPlayerViewModel
    // Set in initViews, from the cached action or from a fallback built there. Every later init
    // step reads it, so it must be assigned first.
    private lateinit var storyPlayAction: StoryPlayAction
    private lateinit var adapter: VideoListAdapter
    private lateinit var layoutManager: StoryVideoListLayoutManager
    private lateinit var snapHelper: PageSnapHelper
    private lateinit var videoHelper: StoryVideoController

    // False until the autoplay scroll listener gets its first zero-delta onScrolled, which
    // RecyclerView sends after a layout pass. While it is false, lifecycle and visibility
    // callbacks skip playback work, and updateStories picks the initial scroll position instead of
    // running pending actions.
    private var listReady: Boolean = false
    // Follows the traffic-warning decision. canPlayWithoutWarning sets it to the opposite of
    // shouldWarnFor, and the dialog buttons set it directly. It is always changed through
    // setAutoPlay, so the video controller's copy stays in step once the controller exists.
    private var autoPlay: Boolean = false
    // Keeps onStart from registering twice. Every unregister attempt resets it to false, even one
    // that throws.
    private var receiverRegistered = false
    private lateinit var trafficWarningDialog: TrafficWarning

    // Written by the window-insets listener. initRefreshLayout copies it into the header padding
    // and trigger rate, so a later change does not reach the header.
    private var topInset: Int = 0

    private lateinit var guideHelper: SlideGuide

    // Bound to the centered story when the list settles or the page resumes. Cleared with article
    // id 0 when the page pauses or hides.
    private val analytics = VideoAnalytics()

    // Adapter position of the last settled center, NO_POSITION until the first settle.
    // pageScrollListener compares against it to find the holder that must report its exit.
    var settledPosition = RecyclerView.NO_POSITION

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewCompat.requestApplyInsets(view)
        // With a notch, the system window top inset is used. Without one, the notch rectangle's
        // top is used, or 0 when getNotchRect returns null. The insets object is returned
        // unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            topInset = if (NotchUtil.hasNotch()) {
                insets.systemWindowInsetTop
            } else {
                NotchUtil.getNotchRect(context!!)?.top?.toInt() ?: 0
            }
            insets
        }
    }

    override fun onResume() {
        super.onResume()
        // Nothing here runs before the first layout pass, or while a child fragment tagged "login"
        // is attached. Embedded, the video resumes only if this page is visible and autoplay is
        // on. Standalone, it resumes without checking autoPlay. More stories are requested in both
        // cases.
        if (listReady && childFragmentManager.findFragmentByTag("login") == null) {
            if (parentFragment != null && userVisibleHint) {
                val currentStory = currentStory()
                if (currentStory != null) {
                    analytics.bindStory(context!!, currentStory)
                }
                if (autoPlay) {
                    videoHelper.resumeCenterVideo()
                }
            }
            if (parentFragment == null) {
                videoHelper.resumeCenterVideo()
            }
            viewModel.loadMoreStories()
        }
        // These two run on every resume, even before the list is ready; each checks isResumed and
        // userVisibleHint itself.
        tryLoadCurrentQuiz()
        trackPageView()
    }

    override fun onPause() {
        super.onPause()
        if (::videoHelper.isInitialized) {
            // The controller is lateinit, so it is only paused if initViews has created it.
            videoHelper.onPause()
        }
        // An article id of 0 detaches the analytics from any story until bindStory runs again.
        analytics.setArticleId(0L)
        trackPageView()
    }

    override fun onStart() {
        super.onStart()
        // Only a visible page listens for network changes. A hidden page registers later, from
        // setUserVisibleHint(true).
        if (userVisibleHint && !receiverRegistered) {
            registerNetworkReceiver()
        }
    }

    override fun onStop() {
        super.onStop()
        // Called without checking receiverRegistered, because unregisterNetworkReceiver swallows
        // the exception thrown for a receiver that is not registered.
        unregisterNetworkReceiver()

        if (listReady && userVisibleHint) {
            // Reports the exit of the centered holder before stopping.
            reportExitPlay(layoutManager.centerPosition, "onStop")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (::videoHelper.isInitialized) {
            // Releases the video controller together with the view that holds its RecyclerView.
            videoHelper.onDestroy()
        }
    }

    override fun onDetach() {
        super.onDetach()

        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Hidden after the list is ready: the centered holder reports its exit, analytics is
        // cleared and the video pauses. Shown while resumed: with autoplay on, analytics rebinds
        // and the center video resumes; otherwise tryLoadCurrent reruns the traffic check, which
        // may show the warning dialog.
        if (listReady) {
            if (!isVisibleToUser) {
                reportExitPlay(layoutManager.centerPosition, "")
                analytics.setArticleId(0L)
                videoHelper.onPause()
            }
            if (isVisibleToUser && isResumed) {
                if (autoPlay) {
                    val currentStory = currentStory()
                    if (currentStory != null) {
                        analytics.bindStory(context!!, currentStory)
                    }
                    videoHelper.resumeCenterVideo()
                } else {
                    tryLoadCurrent()
                }
                viewModel.loadMoreStories()
            }
        } else if (isResumed && isVisibleToUser) {
            // Before the first layout pass, becoming visible only retries the initial load, and
            // that load still waits on the traffic check.
            tryLoadCurrent()
        }
        // Applies whether or not the list is ready. A hidden page always pauses and drops its
        // network receiver. A shown page re-registers the receiver and rechecks the quiz end
        // state.
        if (!isVisibleToUser) {
            if (::videoHelper.isInitialized) {
                videoHelper.onPause()
            }
            unregisterNetworkReceiver()
        } else {
            tryLoadCurrentQuiz()
            registerNetworkReceiver()
        }
        trackPageView()
    }

    override fun initViews() {
        // This is the key under which create() stored the play action in
        // StoryRepository.viewCache. A blank id or a missing cache entry leaves accepted false,
        // and the code falls through to the fallback below.
        val storyListId = arguments?.getString("play_action_id", null)
        var accepted = true
        if (storyListId.isNullOrBlank()) {
            accepted = false
            AppLogger.warn(this, "story play action id $storyListId is illegal.")
        } else {
            val action = StoryRepository.viewCache[storyListId] as StoryPlayAction?
            if (action == null) {
                AppLogger.warn(this, "story play action id $storyListId is not exists.")
                accepted = false

            } else {
                storyPlayAction = action
            }
        }
        if (!accepted) {
            // Bundle.getLong returns 0 for a missing key, so 0 means no fallback id was passed and
            // the home pager is used. Any other id is wrapped in a SingleStoryPager.
            val fallbackId = arguments?.getLong("fallback_story_id") ?: 0L
            if (fallbackId == 0L) {
                AppLogger.warn(this, "fallback story id doesn't exist. using home repository.")
                storyPlayAction = StoryPlayAction.create(null, StoryRepository.homePager)
            } else {
                storyPlayAction = StoryPlayAction.create(null, SingleStoryPager(fallbackId))
                AppLogger.error(this, "illegal play action id. fallback to single story action with id $fallbackId")
            }
        }

        // The order matters. The view model and adapter read storyPlayAction, and the RecyclerView
        // setup needs the adapter and layout manager. The snap and video helpers need the
        // configured RecyclerView. The traffic dialog must exist before tryLoadCurrent, whose
        // check reads the lateinit trafficWarningDialog.
        listReady = false
        initViewModel()
        initAdapter()
        initLayoutManager()
        initRecyclerView()
        initSnapHelper()
        initVideoHelper()
        initScrollListener()
        initRefreshLayout()
        initObserver()
        initTrafficWarning()
        tryLoadCurrent()
        showUpdateIfNeeded()
        // On tall screens the root view gets bottom padding equal to R.dimen.main_tab_height; its
        // other paddings stay as they are.
        if (context!!.isTallScreen()) {
            val pixelSize = context!!.resources.getDimensionPixelSize(R.dimen.main_tab_height)
            rootView.let {
                it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, pixelSize)
            }
        }
    }

    private fun initViewModel() {
        // Scoped to this fragment, so each list page gets its own view model instance.
        viewModel = ViewModelProviders.of(this).get(StoryPlayerViewModel::class.java)
        viewModel.source = storyPlayAction.dataSource
        viewModel.alternatePlayer = parentFragment == null
    }

    private fun initAdapter() {
        // The adapter gets four inputs: whether this fragment stands alone, the push type from the
        // activity intent, and whether the source is an InteractiveStoryPager.
        adapter = VideoListAdapter(this, parentFragment == null, PushManager.getPushType(activity?.intent), storyPlayAction.dataSource is InteractiveStoryPager)
    }

    private fun initLayoutManager() {
        layoutManager = StoryVideoListLayoutManager(activity, RecyclerView.VERTICAL)
        // Through this listener, onLayoutCompleted is called back after each layout.
        layoutManager.setLayoutListener(this)
    }

    private fun initRecyclerView() {
        storyVideoList.adapter = adapter
        storyVideoList.layoutManager = layoutManager
        storyVideoList.overScrollMode = View.OVER_SCROLL_NEVER

        // The callback acts only when the center is the last adapter item. If that item's holder
        // is a VideoLoadingViewHolder, the next page is requested. Otherwise the footer is
        // switched on, but only if more stories can be loaded and the list is not empty.
        storyVideoList.addOnScrollListener(EndlessScrollListener(1) {
            val index = layoutManager.centerPosition
            if (index == adapter.itemCount - 1) {
                if (storyVideoList.findViewHolderForAdapterPosition(index) is VideoLoadingViewHolder) {
                    viewModel.loadMoreStories()
                } else {
                    // RecyclerView also reports a scroll from within a layout, where the list
                    // must not change; the footer then waits for the next real scroll.
                    if (viewModel.canLoadMore() && adapter.itemCount != 0 && !storyVideoList.isComputingLayout) {
                        adapter.setFooterVisible(true)
                    }
                }
            }
        })
        // SnapHelper.attachToRecyclerView throws when an OnFlingListener is already set, so the
        // slot is cleared before initSnapHelper runs.
        storyVideoList.onFlingListener = null
    }

    private fun initSnapHelper() {
        snapHelper = PageSnapHelper()
        snapHelper.attachToRecyclerView(storyVideoList)
    }

    private fun initVideoHelper() {
        videoHelper = StoryVideoController()
        // Lets the fragment react when the center player changes its media source.
        videoHelper.centerPlayerListener = playStartListener
        videoHelper.setRecyclerView(storyVideoList)
    }

    private fun initScrollListener() {
        // Both listeners get every scroll event, autoPlayScrollListener first because it was added
        // first.
        storyVideoList.addOnScrollListener(autoPlayScrollListener)
        storyVideoList.addOnScrollListener(pageScrollListener)
    }

    private fun initRefreshLayout() {
        // With a top inset, a refresh triggers at 0.9 of the header height.
        if (topInset > 0) {
            refreshLayout.setHeaderTriggerRate(0.9f)
        }
        refreshLayout.apply {

            // Content moves along with the header only when this fragment is embedded.
            setEnableHeaderTranslationContent(parentFragment != null)

            setEnableLoadMore(false)
            setEnableAutoLoadMore(false)
            setEnableOverScrollDrag(false)
            setEnableLoadMoreWhenContentNotFull(true)
            // Pull-to-refresh reloads the first page and reports a downward slide. The played
            // ratio comes from adapter position 0, not the center, and is bucketed: 0.05 gives
            // "0.1", 0.3 gives "0.1_0.5", and 0.5 or more gives "0.5_1". Here video_order is
            // always "first".
            setOnRefreshListener {
                viewModel.loadStories()
                val playedRatio = getPlayedRatio(0)
                val videoCourse = when {
                    playedRatio < 0.1f -> "0.1"
                    playedRatio >= 0.5f -> "0.5_1"
                    else -> "0.1_0.5"
                }
                val story = currentStory()
                val dispatchArgs = listOf(
                        "video_id" to story?.id.toString(),
                        "author_id" to story?.authorUid.toString(),
                        "player_type" to if (viewModel.alternatePlayer) "type2" else "type1",
                        "video_course" to videoCourse,
                        "video_order" to "first",
                        "video_type" to if (story?.type == Story.StoryType.INTERACTIVE) "puzzle" else "video"
                )
                AnalyticsManager.getInstance(this@StoryVideoListFragment.context!!).dispatchEvent("slide_video_downward", dispatchArgs)
            }

            // extraPaddingTop takes topInset as it stands at this moment.
            val loadingHeader = LoadingHeader(this@StoryVideoListFragment.context!!)
            loadingHeader.extraPaddingTop = topInset
            loadingHeader.headerTextRes = R.string.story_list_home_refresh_hint
            setRefreshHeader(loadingHeader)

            setOnMultiListener(object : SimpleMultiListener() {
                override fun onHeaderMoving(header: RefreshHeader?, isDragging: Boolean, percent: Float, offset: Int, headerHeight: Int, maxDragHeight: Int) {
                    // Once a drag passes 10% of the header, the center holder stops reloading and
                    // a HomePlayerFragment parent hides its tab layout. When the header returns to
                    // offset 0, both are restored, and onHeaderFinish restores reloading as well.
                    if (isDragging) {
                        if (percent >= 0.1f) {
                            currentHolder()?.setNeedsReload(false)
                            val homePlayerFragment = parentFragment
                            if (homePlayerFragment is HomePlayerFragment) {
                                homePlayerFragment.setTabLayoutVisible(false)
                            }
                        }
                    }
                    if (offset == 0) {

                        currentHolder()?.setNeedsReload(true)
                        val homePlayerFragment = parentFragment
                        if (homePlayerFragment is HomePlayerFragment) {
                            homePlayerFragment.setTabLayoutVisible(true)
                        }
                    }
                }

                override fun onHeaderFinish(header: RefreshHeader?, success: Boolean) {
                    currentHolder()?.setNeedsReload(true)
                }
            })
        }

    }

    private fun initObserver() {
        // Any status other than Loading ends the refresh animation first. Success with null data
        // is treated as an empty list.
        viewModel.storyResourceState.observe(viewLifecycleOwner, Observer { response ->
            if (response.status != ApiResponse.ResponseStatus.Loading) {
                refreshLayout.finishRefresh()
            }
            when (response.status) {
                ApiResponse.ResponseStatus.Loading -> onLoading()
                ApiResponse.ResponseStatus.Error -> onError(response.error)
                ApiResponse.ResponseStatus.Success -> updateStories(response.data
                        ?: listOf(), response.operation)
            }
        })
        viewModel.currentStoryState.observe(viewLifecycleOwner, Observer { story -> adapter.updateStory(story) })
        viewModel.storyListState.observe(viewLifecycleOwner, Observer { stories -> adapter.updateStories(stories) })
        // A login change after the list is ready reloads the centered story by its id. Before
        // that, changes are ignored.
        AccountRepository.loggedIn.observe(viewLifecycleOwner, Observer {
            if (listReady) {
                AppLogger.info(this, "Login state changed, refresh current page.")
                val currentStory = currentStory()
                if (currentStory != null) {
                    viewModel.loadStory(currentStory.id)
                }
            }
        })
    }

    private fun initTrafficWarning() {
        // Negative turns autoplay off. Positive stores the current time under TRAFFIC_WARNING,
        // turns autoplay on and resumes the center video. Either way the dialog is dismissed, and
        // if the list has never laid out, the initial load is retried.
        trafficWarningDialog = TrafficWarning(DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> {
                    setAutoPlay(false)
                }
                DialogInterface.BUTTON_POSITIVE -> {
                    val defaultPrefs = getDefaultPrefs(this)
                    if (defaultPrefs != null) {
                        val defaultPrefsEditor = defaultPrefs.edit()
                        defaultPrefsEditor.putLong(PreferenceKey.TRAFFIC_WARNING.name, System.currentTimeMillis())
                        defaultPrefsEditor.apply()
                    }
                    setAutoPlay(true)
                    if (::videoHelper.isInitialized) {
                        videoHelper.resumeCenterVideo()
                    }
                }
            }
            dialog.dismiss()
            if (!listReady) {
                tryLoadCurrent()
            }
        })

        // guideHelper must exist before the delayed task in showSlideGuideIfNeeded runs.
        rootView.run {
            guideHelper = SlideGuide(this)
        }
    }

    // Positions for which getStory returns null are ignored.
    override fun onPageChanged(index: Int) {
        val story = adapter.getStory(index)
        if (story != null) {
            viewModel.playStoryAt(story.id, index)
        }
    }

    override fun onLikeChanged(storyId: Long, liked: Boolean) {
        // Logged out, the like is wrapped in a Runnable and added to pendingActions, and the login
        // dialog is shown. A null or non-OK result removes that same Runnable instance, and any
        // result resumes the video. Calling onPause() directly pauses playback and clears the
        // analytics article id while the dialog is up.
        if (!AccountRepository.isLoggedIn()) {
            val action = Runnable { viewModel.setStorySupported(storyId, liked, true) }
            val loginDialogFragment = LoginDialogFragment.newInstance()
            loginDialogFragment.result.removeObservers(viewLifecycleOwner)
            loginDialogFragment.result.observe(viewLifecycleOwner, Observer<Int> {
                if (it == null || it != Activity.RESULT_OK) {
                    viewModel.pendingActions.remove(action)
                }
                if (::videoHelper.isInitialized) {
                    videoHelper.resumeCenterVideo()
                }
            })
            loginDialogFragment.showWithAction(childFragmentManager, "like_button")
            viewModel.pendingActions.add(action)
            onPause()
            return
        }
        viewModel.setStorySupported(storyId, liked)
    }

    override fun onFavoriteChanged(storyId: Long, favourite: Boolean) {
        // Same flow as onLikeChanged, with a collect action queued instead of a like.
        if (!AccountRepository.isLoggedIn()) {
            val action = Runnable { viewModel.setStoryCollected(storyId, favourite, true) }
            val loginDialogFragment = LoginDialogFragment.newInstance()
            loginDialogFragment.result.removeObservers(viewLifecycleOwner)
            loginDialogFragment.result.observe(viewLifecycleOwner, Observer<Int> {
                if (it == null || it != Activity.RESULT_OK) {
                    viewModel.pendingActions.remove(action)
                }
                if (::videoHelper.isInitialized) {
                    videoHelper.resumeCenterVideo()
                }
            })
            loginDialogFragment.showWithAction(childFragmentManager, "favourites_button")
            viewModel.pendingActions.add(action)
            onPause()
            return
        }
        viewModel.setStoryCollected(storyId, favourite)
    }

    override fun onFollowClick(authorId: Int, follow: Boolean) {
        // Nothing is queued here. The follow and its analytics event run only from the login
        // observer on RESULT_OK. The follow alert is offered only on the logged-in path.
        if (!AccountRepository.isLoggedIn()) {
            val loginDialogFragment = LoginDialogFragment.newInstance()
            loginDialogFragment.result.removeObservers(viewLifecycleOwner)
            loginDialogFragment.result.observe(viewLifecycleOwner, Observer<Int> {
                if (it != null && it == Activity.RESULT_OK) {
                    viewModel.setAuthorFollowed(authorId, follow)
                    onFollowed(authorId, follow)
                }
                if (::videoHelper.isInitialized) {
                    videoHelper.resumeCenterVideo()
                }
            })
            loginDialogFragment.showWithAction(childFragmentManager, "follow_button")
            onPause()
            return
        }
        viewModel.setAuthorFollowed(authorId, follow)
        onFollowed(authorId, follow)

        if (follow) {
            context?.let { NotificationAlert.maybeShowFollowAlert(it) }
        }
    }

    override fun onAuthorClick(authorId: Int) {
        // When opened from an author page, an author tap goes back to that page instead of opening
        // another one.
        if (arguments?.getString("from_page") == AuthorFragment::class.java.name) {
            navigateBack()
            return
        }
        context?.let {
            AuthorFragment.newInstance(authorId).launchInHost(it)
            trackAuthorInfo(authorId)
        }
    }

    override fun getTopInset(): Int = topInset

    override fun onQuizAnswered(quizId: Long, index: Int, answer: Answer) {
        // Logged in, the score from getInteractiveScore is shown as returned. Logged out, the
        // answer is submitted with the analytics device id and success shows score 0. With no
        // device id, nothing is sent and no result is shown. Any error shows -1. Subscriptions end
        // with the view lifecycle, and the click event is sent in every case.
        if (AccountRepository.isLoggedIn()) {
            val single = StoryRepository.getInteractiveScore(answer.id).observeOn(AndroidSchedulers.mainThread())
            single.subscribeSingle({ result ->
                currentHolder()?.showAnswerResult(index, result, answer)
            }, {
                it.showError(context)
                currentHolder()?.showAnswerResult(index, -1, answer)
            }).autoDispose(viewLifecycleOwner)
        } else {
            AnalyticsManager.getInstance()?.deviceId?.let { sessionId ->
                StoryRepository.submitScore(answer.id, sessionId).observeOn(AndroidSchedulers.mainThread())
                        .subscribeSingle({
                            currentHolder()?.showAnswerResult(index, 0, answer)
                        }, {
                            it.showError(context)
                            currentHolder()?.showAnswerResult(index, -1, answer)
                        }).autoDispose(viewLifecycleOwner)
            }
        }

        context?.let {
            AnalyticsManager.getInstance(it).dispatchEvent("click_puzzle_answer_button", listOf("puzzle_id" to quizId.toString()))
        }
    }

    override fun onLayoutCompleted() {
        // Runs after each layout on the layout manager's center position. Playback starts here
        // only while listReady is false; after that, the autoplay scroll listener's zero-delta
        // callback starts it.
        val index = layoutManager.centerPosition
        val currentStory = adapter.getStory(index)
        if (currentStory != null) {
            // Fragment 退到后台
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    // 首页用Tab管理Fragment
                    && (parentFragment == null || userVisibleHint)) {
                if (autoPlay && !listReady) {
                    videoHelper.playCenterVideo("onLayoutCompleted")
                }
                tryLoadCurrentQuiz()
            }
        }
    }

    override fun navigateBack(finish: Boolean) {
        // With finish set, the activity is closed; otherwise the activity's back handling runs.
        activity.let {
            if (finish) it?.finish() else it?.onBackPressed()
        }
    }

    private fun showUpdateIfNeeded() {
        // Shown only for a version above the fixed one with non-blank content, and only if the
        // version name differs from the stored REMOTE_VERSION or the update is forced. The dialog
        // is posted 5 s later and skipped if the page is no longer visible by then. Showing it
        // pauses the video, dismissing it resumes the video, and a forced update also turns
        // autoplay off.
        UpdateManager.updateInfo?.let { updateInfo ->
            if (updateInfo.version.compareTo(AppVersion("1.4.4")) > 0 && !updateInfo.content.isNullOrBlank()) {
                val versionName = updateInfo.version.version
                if (versionName != context?.let { getDefaultPrefs(it).getString(PreferenceKey.REMOTE_VERSION.name, "") }
                        || updateInfo.isForceUpdate) {

                    rootView.postDelayed({
                        if (isVisible && userVisibleHint) {
                            val updateDialogFragment = UpdateDialogFragment.newInstance()
                            updateDialogFragment.setOnDismissListener(DialogInterface.OnDismissListener {
                                videoHelper.resumeCenterVideo()
                            })
                            updateDialogFragment.show(childFragmentManager, "update")
                            videoHelper.onPause()
                            if (updateInfo.isForceUpdate) {
                                setAutoPlay(false)
                            }
                        }
                    }, 5000L)
                }
            }
        }
    }

    // The flag is written when the guide shows, so it shows at most once per prefs store. The
    // delayed check rereads it because any real scroll in the next 4 s also sets it, which cancels
    // the guide.
    private fun showSlideGuideIfNeeded() {
        val preferences = getDefaultPrefs(this)
        if (preferences != null && !preferences.getBoolean(PreferenceKey.VIDEO_SLIDE_UP_GUIDE.name, false)) {
            rootView.postDelayed({
                if (!preferences.getBoolean(PreferenceKey.VIDEO_SLIDE_UP_GUIDE.name, false)) {
                    guideHelper.showGuide()
                    val defaultPrefsEditor = preferences.edit()
                    defaultPrefsEditor.putBoolean(PreferenceKey.VIDEO_SLIDE_UP_GUIDE.name, true)
                    defaultPrefsEditor.apply()
                }
            }, 4000L)
        }
    }

    // Refreshes the first page only when canPlayWithoutWarning() returns true, which by its body means
    // autoplay is on and the warning dialog is not showing.
    private fun tryLoadCurrent() {
        if (canPlayWithoutWarning()) {
            viewModel.loadStories()
        }
    }

    // Returns true when playback may go on without a traffic warning.
    private fun canPlayWithoutWarning(): Boolean {

        // A null context means no warning. As a side effect, autoPlay is set to the opposite of
        // shouldWarn. When a warning is due and the dialog is not already showing, the video
        // pauses; the dialog itself appears only if the page is visible and resumed. Example:
        // shouldWarn false with no dialog showing gives true, and shouldWarn true gives false.
        val shouldWarn = context?.let {
            trafficWarningDialog.shouldWarnFor(this)
        } ?: false
        setAutoPlay(!shouldWarn)
        if (shouldWarn) {
            if (!trafficWarningDialog.isShowing()) {
                if (userVisibleHint && isResumed) {
                    trafficWarningDialog.show(context!!)
                }
                if (::videoHelper.isInitialized) {
                    videoHelper.onPause()
                }
            }
        }
        return autoPlay && !trafficWarningDialog.isShowing()
    }

    private fun trackVideoFrom(sourceTag: String) {
        // Sends video_from only when the view model reports a source name and id pair.
        val categoryPair = viewModel.getSourceNameAndId()
        if (categoryPair != null) {
            AnalyticsManager.getInstance(context!!).dispatchEvent("video_from", listOf(
                    "from" to sourceTag,
                    "category_name" to categoryPair.first,
                    "category_id" to categoryPair.second.toString()
            ))
        }
    }

    // Reports the exit of the StoryViewHolder at index. Other holder types, or a position with no bound holder,
    // are left alone.
    private fun reportExitPlay(index: Int, sourceTag: String) {
        val viewHolder = storyVideoList.findViewHolderForAdapterPosition(index)
        if (viewHolder != null && viewHolder !is StoryViewHolder) {
            return
        }
        (viewHolder as? StoryViewHolder)?.reportExitPlay()
    }

    private fun getPlayedRatio(index: Int): Float {
        // Divides the holder's position by its duration, e.g. 15000 / 60000 = 0.25. An index
        // outside the adapter, or one without a bound StoryViewHolder, gives 0. A zero duration
        // yields Infinity or NaN under float division, which the callers' buckets place in "0.5_1"
        // and "0.1_0.5" respectively.
        var ratio = 0f
        if (index in 0 until adapter.itemCount) {
            val viewHolder = storyVideoList.findViewHolderForAdapterPosition(index) as? StoryViewHolder
            val position = viewHolder?.playerPosition
            val duration = viewHolder?.storyPlayerDuration
            if (position != null && duration != null) {
                ratio = position.toFloat() / duration.toFloat()
            }
        }
        return ratio
    }

    private fun currentStory(): Story? = adapter.getStory(layoutManager.centerPosition)

    // Returns null when no view is centered or when the centered view's holder is not a
    // StoryViewHolder.
    private fun currentHolder(): StoryViewHolder? {
        val recyclerView = storyVideoList
        val centerView = layoutManager.centerView
        if (centerView != null) {
            return recyclerView.getChildViewHolder(centerView) as? StoryViewHolder
        }
        return null
    }

    private val autoPlayScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // lastState keeps the previous scroll state so the DRAGGING to SETTLING step can be
        // caught. direction is the sign of the last dy. lastPosition is the last predicted center,
        // NO_POSITION at the start.
        private var lastState: Int = 0
        private var direction = 0
        private var lastPosition: Int = RecyclerView.NO_POSITION

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Coming to rest marks a free story as watched. With an empty list or autoplay off,
            // the traffic check is retried and the rest of the method is skipped.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val holder = currentHolder()
                if (holder?.isFreeStory == true) {
                    currentStory()?.let {
                        viewModel.markStoryWatched(it)
                    }
                }
                if (adapter.itemCount == 0 || !autoPlay) {
                    tryLoadCurrent()
                    return
                }
            }

            // When a drag turns into settling, the target is predicted as center plus direction,
            // clamped to the list. Example: center 3 with dy > 0 gives direction 1, target 4 and
            // previous 3, so slide_video_upward is sent with the ratio played at 3. The event
            // fires only if the target differs from the last prediction and a StoryViewHolder is
            // centered.
            if (lastState == RecyclerView.SCROLL_STATE_DRAGGING && newState == RecyclerView.SCROLL_STATE_SETTLING) {
                val center = MathUtils.clamp(layoutManager.centerPosition + direction, 0, adapter.itemCount - 1)
                if (lastPosition != center) {
                    if (currentHolder() != null) {
                        trackVideoFrom("slide")
                        val previous = MathUtils.clamp(center - direction, 0, adapter.itemCount - 1)
                        val story = adapter.getStory(previous)
                        val eventName = if (direction == 1) "slide_video_upward" else "slide_video_downward"
                        val playedRatio = getPlayedRatio(previous)
                        val videoCourse = when {
                            playedRatio < 0.1f -> "0.1"
                            playedRatio >= 0.5f -> "0.5_1"
                            else -> "0.1_0.5"
                        }
                        val dispatchArgs = mutableListOf<Pair<String, String>>(
                                "video_id" to story?.id.toString(),
                                "author_id" to story?.authorUid.toString(),
                                "player_type" to if (viewModel.alternatePlayer) "type2" else "type1",
                                "video_course" to videoCourse,
                                "video_type" to if (story?.type == Story.StoryType.INTERACTIVE) "puzzle" else "video")
                        // Only downward slides carry video_order: "first" when the previous
                        // prediction was position 0, "other" otherwise.
                        if (eventName == "slide_video_downward") {
                            dispatchArgs.add("video_order" to if (lastPosition == 0) "first" else "other")
                        }
                        AnalyticsManager.getInstance(context!!).dispatchEvent(eventName, dispatchArgs)
                    }
                }
                lastPosition = center
            }
            lastState = newState
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // RecyclerView calls onScrolled with zero deltas after a layout pass changes the
            // visible range, so this branch runs on layouts, not on finger movement. The first
            // such call marks the list ready. Each call may start the center video and schedules
            // the slide-guide check.
            if (dx == 0 && dy == 0) {
                if (!listReady) {
                    listReady = true
                }
                if (autoPlay && isResumed && userVisibleHint) {
                    videoHelper.playCenterVideo(null)
                }
                showSlideGuideIfNeeded()
                val holder = currentHolder()
                if (holder?.isFreeStory == true) {
                    currentStory()?.let {
                        viewModel.markStoryWatched(it)
                    }
                }
            } else {
                // A real scroll sets the guide flag, which cancels any slide guide still waiting
                // to show.
                val prefs = getDefaultPrefs(recyclerView.context)
                if (!prefs.getBoolean(PreferenceKey.VIDEO_SLIDE_UP_GUIDE.name, false)) {
                    val defaultPrefsEditor = getDefaultPrefs(recyclerView.context).edit()
                    defaultPrefsEditor.putBoolean(PreferenceKey.VIDEO_SLIDE_UP_GUIDE.name, true)
                    defaultPrefsEditor.apply()
                }
            }
            // Positive dy moves toward later adapter positions, so 1 means the next item and -1
            // the previous one.
            direction = when {
                dy > 0 -> 1 //up
                dy < 0 -> -1 //down
                else -> 0
            }
        }
    }

    private val pageScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // On a layout pass, the settled position simply follows the center, without an exit
            // report.
            if (dx == 0 && dy == 0) {
                val currentStory = currentStory()
                settledPosition = layoutManager.centerPosition
                if (currentStory != null && context != null) {
                    analytics.bindStory(context!!, currentStory)
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // At rest, if the center changed, the holder at the previous settled position reports
            // its exit. Analytics then binds the new centered story.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (adapter.itemCount == 0) {
                    return
                }

                val currentIndex = layoutManager.centerPosition
                // When the center moved since the last settle, the holder left behind reports its exit. -1
                // (NO_POSITION) means nothing has settled yet.
                if (settledPosition >= 0 && currentIndex != settledPosition) {
                    reportExitPlay(settledPosition, "")
                }
                settledPosition = currentIndex

                val currentStory = currentStory()

                if (currentStory != null && context != null) {
                    analytics.bindStory(context!!, currentStory)
                }

                // The HomeFragment is looked up two levels up, as the parent of this fragment's
                // parent.
                val homeFragment = parentFragment?.parentFragment
                if (homeFragment is HomeFragment) {
                    homeFragment.refreshFollowIndicator()
                }
            }
        }

    }

    // Registers on the activity for Wi-Fi state, network state and connectivity broadcasts.
    // receiverRegistered becomes true only when an activity was present.
    private fun registerNetworkReceiver() {
        AppLogger.debug(this, "register network state receiver")
        val filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        activity.let { activity?.registerReceiver(networkReceiver, filter) }
        activity?.let {
            receiverRegistered = true
        }
    }

    private fun unregisterNetworkReceiver() {
        AppLogger.debug(this, "unregister network state receiver")
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That exception and any other are ignored, so callers need not track
        // registration.
        try {
            activity.let { activity?.unregisterReceiver(networkReceiver) }
        } catch (e: Exception) {
        }
        receiverRegistered = false
    }

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // On an active Wi-Fi network nothing happens. On any other network, or with no active
            // network, the video pauses. It resumes only if the page is on screen (standalone and
            // resumed, or embedded and visible) and canPlayWithoutWarning passes; that check may
            // show the traffic warning instead.
            val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            AppLogger.debug(this, "network broadcast received. ${connectivityManager?.activeNetworkInfo?.typeName}")
            val activeNetworkInfo = connectivityManager?.activeNetworkInfo
            if (activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
                return
            }
            if (this@StoryVideoListFragment::videoHelper.isInitialized) {
                videoHelper.onPause()
                if (((parentFragment == null && isResumed) || (parentFragment != null && userVisibleHint)) && canPlayWithoutWarning()) {
                    videoHelper.resumeCenterVideo()
                }
            }
        }
    }

    private val playStartListener = object : PlayerListenerAdapter() {
        // When the reported state is 2 and autoplay is off, the new source is paused and the
        // traffic check is retried. Either way, analytics records a play start with the source's
        // seekability and the last path segment of its uri.
        override fun onSourceChanged(player: Player?, state: Int, info: MediaSource) {
            if (state == 2) {
                if (!autoPlay) {
                    videoHelper.onPause()
                    tryLoadCurrent()
                }

                context?.let {
                    analytics.onStartPlay(it, info.isSeekable, VideoAnalytics.getLastPathSegmentOrEmpty(info.uri))
                }
            }
        }
    }

    private fun tryLoadCurrentQuiz() {
        // Runs only once the view model exists and the page is resumed and visible.
        // viewModel.autoPlay is separate from this fragment's autoPlay field. For an interactive
        // source, when the centered story matches the pager's firstWatchedId, view-model autoplay
        // is switched off and the quiz_no_more_quiz toast is shown.
        if (!::viewModel.isInitialized || !isResumed || !userVisibleHint) {
            return
        }
        if (viewModel.autoPlay) {
            val dataSource = viewModel.source
            if (dataSource is InteractiveStoryPager) {
                if (currentStory()?.id == dataSource.firstWatchedId) {
                    viewModel.autoPlay = false
                    showToast(this, R.string.quiz_no_more_quiz, Toast.LENGTH_SHORT)
                }
            }
        }
    }

    // Start is sent when resumed and visible, end once either is lost.
    private fun trackPageView() {
        if (isResumed && userVisibleHint) {
            context?.let {
                AnalyticsManager.getInstance(it).onPageStart(pageName())
            }
        }
        if (!isResumed || !userVisibleHint) {
            context?.let {
                AnalyticsManager.getInstance(it).onPageEnd(pageName())
            }
        }
    }

    private fun pageName(): String? {
        // Returns null before the view model exists. Otherwise there is one fixed page name for
        // each of the two pager types, and a shared name for every other source.
        if (!::viewModel.isInitialized) {
            return null
        }
        return when (viewModel.source) {
            is HomeStoryPager -> {
                "首页_视频"
            }
            is InteractiveStoryPager -> {
                "首页_解谜"
            }
            else -> "播放器"
        }
    }

    override fun isBackHandled(): Boolean {
        // True only for a standalone player that is the root of its task.
        if (parentFragment == null && activity?.isTaskRoot == true) {
            return true
        }
        return false
    }

    override fun onBackPressedCustom() {
        if (isBackHandled()) {
            // Starts the main activity before finishing this one, so another screen of the app is
            // opened in its place.
            context?.let {
                startActivity(MainActivity.newMainIntent(it))
                activity?.finish()
            }
        }
    }

    private fun setAutoPlay(autoPlay: Boolean) {
        // The controller's copy is updated only if the controller already exists.
        this.autoPlay = autoPlay
        if (::videoHelper.isInitialized) {
            videoHelper.autoPlayEnabled = this.autoPlay
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_story_video_list

    companion object {
        /**
         * Stores the play action in StoryRepository.viewCache under its actionId and passes only
         * that id through the arguments; initViews reads it back. fromPage and fallbackId are
         * written only when they are not null.
         */
        fun create(initStory: Story? = null, dataSource: StoryPager, fromPage: String? = null, fallbackId: Long? = null): StoryVideoListFragment {
            val storyPlayAction = StoryPlayAction.create(initStory, dataSource)
            StoryRepository.viewCache.put(storyPlayAction.actionId, storyPlayAction)
            val storyVideoListFragment = StoryVideoListFragment()
            storyVideoListFragment.arguments = Bundle().apply {
                putString("play_action_id", storyPlayAction.actionId)
                fromPage?.let { putString("from_page", fromPage) }
                fallbackId?.let { putLong("fallback_story_id", fallbackId) }
            }
            return storyVideoListFragment
        }

        /**
         * Delegates to create with the same arguments.
         */
        fun newInstance(story: Story? = null, pager: StoryPager, fromPage: String? = null, fallbackId: Long? = null) = create(story, pager, fromPage, fallbackId)
    }

    private fun onLoading() {
    }

    // Shows the error if there is one. A status in 400..499 also triggers back navigation. A null
    // error gives a null status, which is not in the range.
    private fun onError(error: ApiError?) {
        error?.also {
            it.showError(context)
        }
        if (error?.status in 400..499) {
            activity?.onBackPressed()
        }
    }

    private fun updateStories(storyList: List<Story>, operation: ApiResponse.ResponseOperation?) {
        // The tag joins the source name and id, e.g. ("Music", 12) gives "Music_12". Without a
        // source pair it is "default_null".
        adapter.submitStories(storyList, viewModel.getSourceNameAndId().let { "${it?.first
                ?: "default"}_${it?.second?.toString() ?: "null"}" })
        // On the first delivery, the list scrolls to the story the action was created with, or to
        // 0 if that story is absent, and the method stops there. listReady then turns true on the
        // layout that follows.
        if (!listReady) {
            val initialPosition = storyList.indexOfFirst { it.id == storyPlayAction.story?.id }
            storyVideoList.scrollToPosition(if (initialPosition != -1) initialPosition else 0)
            return
        }
        // For a Set operation, pending adapter actions run after the update is applied, posted to
        // the RecyclerView's message queue.
        if (operation == ApiResponse.ResponseOperation.Set) {
            adapter.runAfterUpdate(Runnable {
                storyVideoList.post {
                    adapter.runPendingActions()
                }
            })
        }
    }

    override fun onShare(storyId: Long, shareContent: ShareContent) {
        // A successful share is recorded for the story. Any other result shows its message, when
        // one exists.
        ShareDialogFragment.create(shareContent, object : ShareResultListener {
            override fun onResult(result: Result) {
                when (result.resultCode) {
                    Result.ResultCode.Ok -> {
                        viewModel.recordShare(storyId)
                    }
                    else -> {
                        result.message?.let { message ->
                            showToast(this@StoryVideoListFragment, message, Toast.LENGTH_SHORT)
                        }
                    }
                }
            }
        }).show(childFragmentManager, "share")
    }

    override fun onEventClicked(event: StorySourceEvent) {
        // Logged in, the event URL opens at once. Logged out, it opens only after the link-login
        // dialog returns RESULT_OK, and the video resumes whatever the result.
        if (AccountRepository.isLoggedIn()) {
            BrowserFragment.newInstance(event.targetUrl, null, "player_item").also {
                it.launchInHost(context!!)
            }
        } else {
            val fragment = LinkLoginDialogFragment.newInstance()
            fragment.result.observe(viewLifecycleOwner, Observer<Int> {
                if (it != null && it == Activity.RESULT_OK) {
                    BrowserFragment.newInstance(event.targetUrl, null, "player_item").also { browserFragment ->
                        browserFragment.launchInHost(context!!)
                    }
                }
                if (::videoHelper.isInitialized) {
                    videoHelper.resumeCenterVideo()
                }
            })
            fragment.showDialog(childFragmentManager)
            onPause()
        }
    }

    override fun onPlaybackEnded() {
        // Scrolls to the next item when there is one. At the last item, the completion view shows
        // unless the parent is a HomePlayerFragment. An open share sheet is removed in both cases.
        val nextIndex = layoutManager.centerPosition + 1
        if (nextIndex < adapter.itemCount) {
            storyVideoList.smoothScrollToPosition(nextIndex)
        } else {
            if (parentFragment !is HomePlayerFragment) {
                currentHolder()?.showComplete()
            }
        }
        val shareSheet = childFragmentManager.findFragmentByTag("share")
        if (shareSheet != null) {
            childFragmentManager.beginTransaction().remove(shareSheet).commit()
        }
    }

    private fun onFollowed(authorId: Int, isFollow: Boolean) {
        // player_type is type1 when embedded and type2 when standalone, matching the
        // viewModel.alternatePlayer rule used by the slide events.
        val eventName = if (isFollow) "click_follow_button" else "click_unfollow_button"
        val dispatchArgs = listOf(
                "video_id" to currentStory()?.id.toString(),
                "author_id" to authorId.toString(),
                "player_type" to if (parentFragment != null) "type1" else "type2",
                "button_location" to "video_player"
        )
        AnalyticsManager.getInstance(context!!).dispatchEvent(eventName, dispatchArgs)
    }

    private fun trackAuthorInfo(authorId: Int) {
        // Uses the same player_type rule and the current centered story as onFollowed.
        val dispatchArgs = listOf(
                "video_id" to currentStory()?.id.toString(),
                "author_id" to authorId.toString(),
                "player_type" to if (parentFragment != null) "type1" else "type2",
                "info_location" to "video_player"
        )
        AnalyticsManager.getInstance(context!!).dispatchEvent("click_author_info", dispatchArgs)
    }
}
