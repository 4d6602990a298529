/*
 * Shows one author's profile and a three-column grid of their stories, fed by the author and
 * stories LiveData of AuthorViewModel. initViews reads the author id from the arguments and sets
 * up the grid with endless scrolling. Only for a usable id does it subscribe the observers and
 * start the first load, which raises loadStarted; onResume and onStop check that flag before
 * reloading or reporting. Each author result goes through bindAuthor, which, while the description
 * is capped, trims it and appends a tappable "…更多" link that lifts the cap. onStart and onStop
 * switch the window to a translucent status bar and back.
 */
package com.veltadex.juvenile.ui.author2

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.transition.TransitionInflater
import com.veltadex.juvenile.MainActivity
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.FollowRepository
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.dialog.NotificationAlert
import com.veltadex.juvenile.ui.login.LoginDialogFragment2
import com.veltadex.juvenile.ui.model.Author
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.model.Tag
import com.veltadex.juvenile.ui.slideguide.ClickableLinkSpan
import com.veltadex.juvenile.ui.slideguide.EndlessScrollListener
import com.veltadex.juvenile.ui.slideguide.GridItemDecoration
import com.veltadex.juvenile.ui.slideguide.ImageLoader
import com.veltadex.juvenile.ui.story.StoryClickListener
import com.veltadex.juvenile.ui.story.StoryListAdapter
import com.veltadex.juvenile.ui.player.StoryVideoListFragment
import com.veltadex.juvenile.ui.tag.TagStoryListFragment
import kotlinx.android.synthetic.main.fragment_author.*

class AuthorFragment : BaseFragment(), StoryClickListener {
    /**------------------------------单例------------------------------**/
    companion object Factory {
        /**
         * The id is stored under "key_author_id", the same key initViews reads back, so the two
         * must stay in step.
         */
        fun newInstance(authorId: Int) = AuthorFragment().apply {
            Bundle().apply {
                putInt("key_author_id", authorId)
                arguments = this
            }
        }
    }

    /**------------------------------成员属性------------------------------**/
    private lateinit var viewModel: AuthorViewModel
    private lateinit var adapter: StoryListAdapter
    // Last author passed to bindAuthor; used to skip reloading an unchanged avatar and read by the
    // show-more listener at tap time.
    private var authorInfo: Author? = null
    // Becomes true once the trimmed description with its link has been applied; from then on
    // bindAuthor leaves the description text alone.
    private var descriptionExpanded = false
    /**
     * 关注作者时，弹出登录框
     */
    private val loginDialog = LoginDialogFragment2.newInstance()

    /**------------------------------声明周期------------------------------**/
    override fun getLayoutRes() = R.layout.fragment_author

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 头部转移的转场
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shared-element move transition for the header, applied only on API 21 and up.
            sharedElementEnterTransition =
                TransitionInflater.from(context).inflateTransition(android.R.transition.move)
        }
    }

    override fun initViews() {
        viewModel = ViewModelProviders.of(this).get(AuthorViewModel::class.java)
        // Cleared so a newly built view loads the avatar again and trims the description again.
        authorInfo = null
        descriptionExpanded = false

        arguments?.apply {
            // Bundle.getInt yields 0, not -1, when the key is missing.
            viewModel.authorId = getInt("key_author_id")
        }

        back.setOnClickListener {
            activity?.onBackPressed()
        }

        storyList.layoutManager = GridLayoutManager(context, 3)
        adapter = StoryListAdapter(this)
        storyList.adapter = adapter
        storyList.addOnScrollListener(EndlessScrollListener { viewModel.loadMoreStories() })
        // The span count 3 here must match the GridLayoutManager span count above.
        storyList.addItemDecoration(
            GridItemDecoration(
                3,
                resources.getDimensionPixelSize(R.dimen.story_list_item_grid_gap),
                false
            )
        )

        // Returning before observeViewModel and loadData leaves loadStarted unset, so onResume
        // skips reloading and onStop sends no exit event.
        if (viewModel.authorId == -1) {
            showToast(this, R.string.author_error_illegal_author_id, Toast.LENGTH_SHORT)
            return
        }
        observeViewModel()
        loadData()
    }

    override fun onResume() {
        super.onResume()
        if (viewModel.loadStarted.value == true) {
            // 重新加载视频
            viewModel.loadStories()
            // 关注信息可能改变。确保最新
            var followStates = FollowRepository.getFollowingCache().snapshot()
            if (followStates.keys.contains(viewModel.authorId)) {
                follow.isSelected = followStates[viewModel.authorId] ?: false
                follow.setText(if (follow.isSelected) R.string.author_followed else R.string.author_follow)
            }
            // The refreshed author arrives through the author observer and rebinds the views via
            // bindAuthor.
            viewModel.loadAuthor(true)
        }
        context?.apply {
            // Paired with onPageEnd in onPause under the same page name.
            AnalyticsManager.getOrCreate(this).onPageStart("作者页")
        }
    }

    override fun onPause() {
        super.onPause()
        context?.apply {
            AnalyticsManager.getOrCreate(this).onPageEnd("作者页")
        }
    }

    override fun onStart() {
        super.onStart()
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 状态栏图标改为浅色
            activity?.window?.decorView?.apply {
                // Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR while keeping the other bits gives
                // light icons over the translucent bar.
                systemUiVisibility =
                    systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }

        // Invalid ids are excluded, so a visit is logged only for pages that actually load.
        if (viewModel.authorId != -1) {// 不合法的参数不考虑
            AnalyticsManager.getOrCreate(context!!).dispatchEvent(
                "visit_author_page",
                listOf("author_id" to viewModel.authorId.toString())
            )
        }
    }

    override fun onStop() {
        super.onStop()
        if (viewModel.loadStarted.value == true && context != null) {
            // follow_status comes from the button's selected state, so it reports whatever the
            // button shows at stop time.
            AnalyticsManager.getOrCreate(context!!).dispatchEvent(
                "exit_author_page", listOf(
                    "author_id" to viewModel.authorId.toString(),
                    "follow_status" to if (follow.isSelected) "followed" else "un_followed"
                )
            )
        }

        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 状态栏图标改为深色
            activity?.window?.decorView?.apply {
                // Assigning the flag alone, rather than or-ing it in, clears any other visibility
                // bits set on the decor view.
                systemUiVisibility =
                    android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    /**------------------------------状态返回------------------------------**/
    override fun onStoryClick(story: Story) {
        context?.apply {
            // The view model's pagingSource and this class's name are passed along, so the video
            // list pages through the same story source.
            StoryVideoListFragment.create(story, viewModel.pagingSource, this@AuthorFragment.javaClass.name)
                .launchCutout(this)
            AnalyticsManager.getOrCreate(this).dispatchEvent(
                "click_video_item", listOf(
                    "video_id" to story.storyId.toString(),
                    "author_id" to story.authorUid.toString(),
                    "video_location" to "author_page"
                )
            )
        }
    }

    override fun isBackHandled(): Boolean {
        // True only for a top-level fragment whose activity is the task root, so there is no
        // screen beneath it to return to.
        if (parentFragment == null && activity?.isTaskRoot == true) {
            return true
        }
        return false
    }

    override fun onBackPressedCustom() {
        if (isBackHandled()) {
            // 返回主页面
            context?.apply {
                // Opens the main screen and finishes this activity, so back leads home instead of
                // leaving the app.
                this@AuthorFragment.startActivity(MainActivity.newMainIntent(this))
                activity?.finish()
            }
        }
    }

    /**------------------------------私有方法------------------------------**/
    /**
     * 首次进入页面时，加载数据
     */
    private fun loadData() {
        viewModel.loadAuthor(true)
        viewModel.refreshStories()
        // Set after both requests are issued; onResume and onStop read it to tell whether this
        // page ever started loading.
        viewModel.loadStarted.value = true
    }

    /**
     * 订阅状态
     */
    private fun observeViewModel() {
        viewModel.run {
            // Bound to viewLifecycleOwner so the observer goes away with the view.
            this.author.observe(viewLifecycleOwner, Observer {
                when (it.status) {
                    ApiResponse.ResponseStatus.Loading -> {
                        name.setText(R.string.info_loading)
                    }
                    ApiResponse.ResponseStatus.Error -> {
                        it.showErrorToast(context)
                        // 需要关闭界面
                        if (it?.error?.code in 400..499) {// 此类错误应该关闭界面
                            activity?.onBackPressed()
                        }
                    }
                    ApiResponse.ResponseStatus.Success -> {
                        bindAuthor(it.data)
                    }
                }
            })

            this.stories.observe(viewLifecycleOwner, Observer {
                if (it.status == ApiResponse.ResponseStatus.Loading) {
                    // The spinner stays visible only while the status is Loading; both Error and
                    // Success hide it.
                    loadingView.show()
                } else {
                    loadingView.hide()
                }

                when (it.status) {
                    ApiResponse.ResponseStatus.Error -> {
                        it.showErrorToast(context)
                    }
                    ApiResponse.ResponseStatus.Success -> {
                        // Null data becomes an empty list, which clears the grid.
                        adapter.submitStories(it.data?.toList().orEmpty())
                    }
                    else -> {

                    }
                }
            })
        }
    }

    /**
     * 设置作者信息
     */
    private fun bindAuthor(author: Author?) = author?.let {
        name.text = it.name
        description.setVisible(it.introduction.isNotBlank())
        if (!descriptionExpanded) {
            description.text = it.introduction
        }
        // On the first bind authorInfo is null, so the avatar loads unless the new value is null
        // too.
        if (it.avatar != authorInfo?.avatar) {
            ImageLoader.with(this)
                .load(it.avatar)
                .placeholder(
                    Color.parseColor("#e6e6e6"),
                    context?.run { dpToPx(this, 0.5f) } ?: 0)
                .into(avatar)
        }
        // 布局计算和可绘制内容是不一样的
        // 补一个省略部分
        if (description.maxLines != Int.MAX_VALUE && !descriptionExpanded) {
            val ellipsized = ellipsizeDescription(it.introduction)
            description.setText(ellipsized, TextView.BufferType.SPANNABLE)
            // Set only once the link is in, so a view not yet laid out is tried on the next bind.
            descriptionExpanded = ellipsized.toString() != it.introduction

            // LinkMovementMethod is needed for the clickable span to receive taps.
            description.movementMethod = LinkMovementMethod.getInstance()
        }
        // 认证信息
        verifyGroup.setVisible(it.identifiedInfo.isNotBlank())
        verifyInfo.text = it.identifiedInfo
        // 文章、喜爱、粉丝
        videoCount.text = "${it.articleCount}"
        likeCount.text = "${it.likeCount}"
        fansCount.text = "${it.fansCount}"
        // The listener is replaced on every bind, so it uses the latest bound author; the follow
        // alert appears only when that author was not followed.
        follow.setOnClickListener { _ ->
            if (!AccountRepository.isLoggedIn()) {// 未登录，先注册
                // Removing old observers first stops repeated taps from stacking observers that
                // would toggle several times after one login.
                loginDialog.actionResult.removeObservers(viewLifecycleOwner)
                loginDialog.actionResult.observe(viewLifecycleOwner, Observer<Int> {
                    // The follow toggles only when login reports RESULT_OK.
                    if (it == Activity.RESULT_OK) viewModel.toggleFollow()
                })
                loginDialog.showWithAction(childFragmentManager, "follow_button")
            } else {
                viewModel.toggleFollow()
                if (!it.isFollowed) {
                    context?.run {
                        NotificationAlert.maybeShowFollowAlert(this)
                    }
                }
            }
        }
        follow.isSelected = it.isFollowed
        follow.setText(if (follow.isSelected) R.string.author_followed else R.string.author_follow_author)
        // 标签
        tagContainer.setVisible(it.tags.isNotEmpty())
        // Old tag views are removed so a rebind does not duplicate them.
        tagContainer.removeAllViews()
        for (tag in it.tags) {
            val tv = layoutInflater.inflate(R.layout.item_author_tag, tagContainer, false) as TextView
            tv.text = tag.name
            tv.setOnClickListener(TagClickListener(tag, it))

            tagContainer.addView(tv)
        }
        // Stored last, so the avatar check above compares against the previous author.
        authorInfo = it
    }

    /**
     * 点击tag的监听器
     */
    private class TagClickListener(private val tag: Tag, private val author: Author) : View.OnClickListener {
        /**
         * Opens the tag's story list and logs the click with the author and tag ids.
         */
        override fun onClick(v: View) {
            TagStoryListFragment.newInstance(tag.id, tag.name)
                .launchInHost(v.context)
            AnalyticsManager.getOrCreate(v.context).dispatchEvent(
                "click_label_button", listOf(
                    "author_id" to author.id.toString(),
                    "label_id" to tag.id.toString(),
                    "label_location" to "author_page"
                )
            )
        }
    }

    /**
     * 在文本末尾补充“更多”
     *
     * @param source 要省略的字符
     */
    private fun ellipsizeDescription(source: String): Spannable {
        val result = SpannableStringBuilder(source)
        val layout = description.layout
        var maxLines = description.maxLines
        // Returns the source unchanged when nothing is cut off: no cap, no layout yet, fewer lines
        // than the cap, or no ellipsis on the last line.
        if (maxLines == Integer.MAX_VALUE || layout == null || layout.lineCount < maxLines)
            return result
        // Turns the line count into the index of the last visible line, e.g. 3 becomes 2.
        --maxLines
        // 检查省略
        if (layout.getEllipsisCount(maxLines) == 0) return result
        // start range of this line
        val startIndex = layout.getLineStart(maxLines)
        // getEllipsisStart is relative to the line, so adding startIndex makes it an index into
        // the whole text.
        val endIndex = startIndex + layout.getEllipsisStart(maxLines)
        // Drops one more character before the ellipsis. For example, with start 40 and ellipsis
        // start 18, endIndex is 58 and key covers 40 until 57, which is 17 characters.
        val key = layout.text.substring(startIndex until endIndex - 1)
        var index = key.length
        val suffix = "…更多"
        val suffixWidth = StaticLayout.getDesiredWidth(suffix, description.paint)
        // Shortens the kept prefix one character at a time until prefix plus suffix fit in the
        // ellipsized width, stopping at 0.
        while (suffixWidth + StaticLayout.getDesiredWidth(key, 0, index, description.paint) > layout.ellipsizedWidth && index > 0) {
            index--
        }
        // The cut index is counted in the layout's text and applied to source, which relies on
        // both holding the same characters.
        result.delete(startIndex + index, result.length)
        result.append(suffix)
        AppLogger.debug(this, "ellipsized result is $result")

        // set click span
        val color = ContextCompat.getColor(context!!, R.color.colorAccent)
        val toFull = showMoreListener()

        // The span covers only the last two characters, "更多"; the "…" is not clickable.
        result.setSpan(ClickableLinkSpan(color, onClick = toFull), result.length - 2, result.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // done
        return result
    }

    /**
     * 展开描述的监听器
     */
    private fun showMoreListener(): (View) -> Unit = fun(_: View) {
        // Reads authorInfo at tap time, so the full text is that of the most recently bound
        // author.
        authorInfo?.run {
            // With the cap lifted, later binds no longer re-trim; BufferType.NORMAL also drops the
            // link span.
            description.maxLines = Int.MAX_VALUE
            description.setText(introduction, TextView.BufferType.NORMAL)
        }
    }
}
