/*
 * Runs one page of a story video feed. It binds a Story to the StoryVideoView, the author row, the
 * like, collect, follow and share controls, and the quiz overlay used by interactive stories. bind
 * sets up the views and listeners, and it loads the video only when the story id changes or a
 * reload is pending. updateLoadingVisibility attaches playerListener and the seek-bar tracker to
 * the current player, and releaseVideo and resetPlayback detach them again. Player state changes
 * open the question, the reselect layout or the contract's end handling. A chosen answer goes to
 * the contract, and showAnswerResult plays the child video and moves to the next question. The
 * shared fields story, question, selectedAnswer, answered, questionVisible, paused and maxPosition
 * are reset by bind and resetPlayback.
 */
package com.veltadex.juvenile.ui.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.player.api.Player
import com.veltadex.player.event.PlayerListenerAdapter
import com.veltadex.player.view.SeekBarPresenter
import com.veltadex.player.model.MediaSource
import com.veltadex.juvenile.MainActivity
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.EventRepository
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.base.isTallScreen
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.config.ApiConfig
import com.veltadex.juvenile.ui.glide.GlideApp
import com.veltadex.juvenile.ui.model.DiscoveryEvent
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.widget.LoadingView
import com.veltadex.juvenile.ui.widget.StoryVideoView
import com.veltadex.juvenile.ui.widget.quiz.Answer
import com.veltadex.juvenile.ui.widget.quiz.Question
import com.veltadex.juvenile.ui.widget.quiz.QuestionLayout
import com.veltadex.library.social.share.ContentUrl
import com.veltadex.library.social.share.ShareContent
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * typeTwo shows the back button, hides the event entrance and the float label, and tags analytics
 * as "type2". renewalSource picks the complete button's text and destination: null, "renewal_push"
 * or any other value. hasMore only matters for the last item, where it picks the navigate button's
 * action.
 */
class StoryViewHolder(
    itemView: View,
    private val typeTwo: Boolean,
    private val renewalSource: String?,
    private val hasMore: Boolean
) : RecyclerView.ViewHolder(itemView) {

    /**
     * This is true only after the user taps the video to pause it. It stops resumeIfNeeded from
     * restarting playback and keeps the loading view hidden. A tap that resumes playback clears
     * it, and so does resetPlayback.
     */
    private var paused = false

    /**
     * This is computed in bind. It is false for typeTwo, for any renewalSource, and when
     * floatLabel is blank.
     */
    private var labelVisible = false

    /**
     * This guards onAnswerSelected so that only the first tap on a question reaches the contract.
     * bind and the end of the showAnswerResult fade reset it.
     */
    private var answered: Boolean = false
    /**
     * showAnswerResult sets this after its fade. While it is true, state 4 is ignored by
     * playerListener, and only state 2 clears it.
     */
    private var questionVisible: Boolean = false
    /**
     * pauseForSeek captures this position before a drag. onSeekProgress compares the dropped
     * progress with it and divides it by the duration.
     */
    private var savedPosition = 0L

    /**
     * Set by a load error and cleared by bind or resetPlayback.
     */
    private var needsReload = false
    fun setNeedsReload(needsReload: Boolean) { this.needsReload = needsReload }
    /**
     * This looks up the same view that other methods find through R.id.storyVideoView.
     */
    val storyView: StoryVideoView by lazy {
        itemView.findViewById<StoryVideoView>(R.id.storyVideoView)
    }
    /**
     * The tracker is tied to the seek bar in init and to the player in updateLoadingVisibility.
     */
    private val progressTracker = SeekBarPresenter()
    /**
     * This holds the furthest position reached by a seek since the last reset. Exit reports take
     * the larger of this value and the current position. Example: seek to 30000, then back to
     * 5000, then play to 6000, and the report gives "30.0".
     */
    private var maxPosition = -1L

    private var story: Story? = null
    /**
     * This is the current quiz node. It is null for non-interactive stories and after an answer
     * that has no targetQuestion.
     */
    private var question: Question? = null
    /**
     * This is null while the quiz is on its root question, and it is set when an answer's child
     * video starts.
     */
    private var selectedAnswer: Answer? = null
    /**
     * bind sets this. The listeners created in init call it through ?., so taps before the first
     * bind do nothing.
     */
    private var contract: VideoListContract? = null

    /**
     * This holds the running share subscription. While it is not disposed, further share taps are
     * ignored.
     */
    private var shareGuard: Disposable? = null

    /**
     * This margin is read once and subtracted from the top inset in the center-crop layout.
     */
    private var authorMarginTop: Int

    /**
     * These are the three overlay layouts that applyPlayState switches between.
     */
    private enum class ControlMode {
        Action, Progress, Question
    }

    /**
     * updateLoadingVisibility adds this listener to the player, and releaseVideo removes it.
     */
    private val playerListener = object : PlayerListenerAdapter() {
        override fun onSourceChanged(player: Player?, playbackState: Int, info: MediaSource) {
            // Any state other than 2 can reach the state 4 branch. State 2 clears the question
            // overlay and the pause marker instead.
            if (playbackState != 2) {
                if (playbackState == 4 && !questionVisible) {
                    if (question != null) {
                        // reportExitPlay runs while selectedAnswer is still set, so it reports the
                        // exit of the current option before the question fades in. The fade only
                        // starts when the question has answers.
                        reportExitPlay()
                        if (!question?.answers.isNullOrEmpty()) {
                            fadeOutActions()
                        }
                    } else {
                        // When no question remains, an answer that can be re-answered shows the
                        // reselect layout. Any other case hands the end over to the contract.
                        val answer = selectedAnswer
                        if (answer != null && answer.couldBeReAnswered) {
                            itemView.findViewById<ConstraintLayout>(R.id.reselectLayout).visibility = View.VISIBLE
                        } else {
                            contract?.onPlaybackEnded()
                        }
                    }
                }
            } else {
                if (questionVisible) {
                    questionVisible = false
                }
                // The black background replaces the placeholder drawable set in bind.
                itemView.background = ColorDrawable(Color.BLACK)
                itemView.findViewById<ImageView>(R.id.pauseIndicator).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.questionCover).visibility = View.GONE
                itemView.findViewById<QuestionLayout>(R.id.questionLayout).visibility = View.GONE
            }

            // The loading view is visible only for states 1 and 8. Every other state leaves it
            // invisible.
            if (playbackState != 1 && playbackState != 8) {
                itemView.findViewById<LoadingView>(R.id.loadingView).visibility = View.INVISIBLE
            } else {
                itemView.findViewById<LoadingView>(R.id.loadingView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * The first event with a non-empty player image is read once, when the holder is built. When
     * it is null, the entrance stays hidden.
     */
    private val eventEntry: DiscoveryEvent? =
        EventRepository.filterEvents { !it.playerImage.isNullOrEmpty() }.firstOrNull()

    init {
        // On tall screens the bottom barrier's margin is dropped. The safe cast leaves other
        // layout param types untouched.
        if (itemView.context.isTallScreen()) {
            val layoutParams = itemView.findViewById<Space>(R.id.bottomBarrier)
                    .layoutParams as? ConstraintLayout.LayoutParams
            layoutParams?.bottomMargin = 0
        }
        itemView.findViewById<ImageView>(R.id.back).setVisible(typeTwo)
        itemView.findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user drags rewrite the time labels. Progress pushed by the tracker does not.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    updateProgressText()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Progress mode must come first, because it makes progressView visible and
                // pauseForSeek checks that. For interactive stories progressView stays hidden, so
                // the pause is skipped.
                applyPlayState(ControlMode.Progress)
                pauseForSeek()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Action mode hides progressView again before the seek. onSeekProgress checks only
                // the complete layout.
                applyPlayState(ControlMode.Action)
                onSeekProgress(false)
            }
        })

        authorMarginTop = itemView.context?.resources
            ?.getDimensionPixelSize(R.dimen.story_video_author_container_margin_top) ?: 0
        // The back text is used when renewalSource is null or "renewal_push". Any other source
        // gets the to-home text.
        itemView.findViewById<Button>(R.id.toHome).setText(
                if (renewalSource == null || renewalSource == "renewal_push")
                    R.string.story_list_complete_back
                else
                    R.string.story_list_complete_to_home)
        // This empty listener makes the complete layout take taps, so they do not fall through to
        // the video behind it.
        itemView.findViewById<LinearLayout>(R.id.completeLayout).setOnClickListener { }
        // The back arrow and the toHome button share this handler. With no renewalSource it only
        // navigates back. "renewal_push" opens the timeline with CLEAR_TOP. Any other source opens
        // home, passing 1 for interactive stories. Both non-null paths then call
        // navigateBack(true).
        val completeClick: (View) -> Unit = {
            itemView.findViewById<LinearLayout>(R.id.completeLayout).visibility = View.GONE
            if (renewalSource == null) {
                contract?.navigateBack()
            } else {
                if (renewalSource == "renewal_push") {
                    val timelineIntent = MainActivity.newTimelineIntent(it.context)
                    timelineIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    it.context.startActivity(timelineIntent)
                } else {
                    val homeIntent = if (story?.type == Story.StoryType.INTERACTIVE) {
                        MainActivity.newHomeIntent(it.context, 1)
                    } else {
                        MainActivity.newHomeIntent(it.context)
                    }
                    homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    it.context.startActivity(homeIntent)
                }
                contract?.navigateBack(true)
            }
        }
        itemView.findViewById<ImageView>(R.id.back).setOnClickListener(completeClick)
        itemView.findViewById<Button>(R.id.toHome).setOnClickListener(completeClick)
        // Replay reports the exit of the finished playback first. For interactive stories it then
        // rebuilds the playlist and returns the quiz to its root question before playing.
        itemView.findViewById<LinearLayout>(R.id.replay).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                itemView.findViewById<LinearLayout>(R.id.completeLayout).visibility = View.GONE
                reportExitPlay()
                if (story?.type == Story.StoryType.INTERACTIVE) {
                    storyView.ensurePlaylist()
                    this@StoryViewHolder.question = story?.quiz?.rootQuestion
                    selectedAnswer = null
                    itemView.findViewById<QuestionLayout>(R.id.questionLayout).question = question
                }
                storyView.play()
            }

        })
        // applyPlayState uses the same three-part condition when it shows the entrance again.
        if (eventEntry != null && !typeTwo && renewalSource == null) {
            itemView.findViewById<ImageView>(R.id.eventEntrance).visibility = View.VISIBLE
            GlideApp.with(itemView).load(eventEntry.playerImage)
                    .into(itemView.findViewById<ImageView>(R.id.eventEntrance))
            itemView.findViewById<ImageView>(R.id.eventEntrance).setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {
                    contract?.onEventClicked(eventEntry)
                }
            })
        } else {
            itemView.findViewById<ImageView>(R.id.eventEntrance).visibility = View.GONE
        }
        // The seek bar is tied to the tracker once. The player is attached later, in
        // updateLoadingVisibility.
        progressTracker.setProgressBar(itemView.findViewById<SeekBar>(R.id.seekBar))

        itemView.findViewById<QuestionLayout>(R.id.questionLayout).onAnswerSelectedListener = object : QuestionLayout.OnAnswerSelectedListener {

            override fun onAnswerSelected(at: Int, answer: Answer) {
                // Repeated taps are dropped until showAnswerResult clears answered. When no story
                // is bound, the story id passed is -1.
                if (!answered) {
                    contract?.onQuizAnswered(story?.storyId ?: -1L, at, answer)
                    question?.hasBeenAnswered = true
                    if (answer.targetQuestion == null) {
                        // 最后一个节点
                        story?.quiz?.expand()
                    }
                    answered = true
                }
            }
        }

        // This empty listener makes the question layout take taps.
        itemView.findViewById<QuestionLayout>(R.id.questionLayout).setOnClickListener { }

        // Reselect resets the quiz to its root question and reloads the root answers' videos.
        // showQuestion then pauses playback and fades the actions into the question overlay.
        itemView.findViewById<ImageView>(R.id.reselect).setOnClickListener {
            if (story != null && story?.type == Story.StoryType.INTERACTIVE) {
                question = story?.quiz?.rootQuestion
                selectedAnswer = null
                val rootQuestion = question
                if (rootQuestion != null) {
                    itemView.findViewById<StoryVideoView>(R.id.storyVideoView).setQuizVideos(rootQuestion.answers)
                }
                showQuestion(question)
                itemView.findViewById<ConstraintLayout>(R.id.reselectLayout).visibility = View.GONE

                val params = listOf(
                        "puzzle_id" to story?.storyId.toString(),
                        "button_name" to "restart_button"
                )
                AnalyticsManager.getInstance(it.context).dispatchEvent("click_reelect_button", params)
            }
        }
        // Unlike reselect, this shows the current question again without going back to the root.
        // bind, resetPlayback and showAnswerResult show the button only when that question has
        // been answered before.
        itemView.findViewById<ImageView>(R.id.fastSelect).setOnClickListener {
            if (story?.type == Story.StoryType.INTERACTIVE) {
                showQuestion(question)

                val params = listOf(
                        "puzzle_id" to story?.storyId.toString(),
                        "button_name" to "quick_button"
                )
                AnalyticsManager.getInstance(it.context).dispatchEvent("click_reelect_button", params)
            }
        }

        // This empty listener makes the reselect layout take taps.
        itemView.findViewById<ConstraintLayout>(R.id.reselectLayout).setOnClickListener { }
    }

    /**
     * Interactive stories always hide the seek bar and show the divider, whatever showProgress is.
     * Other stories swap between the focused and unfocused drawables and toggle progressView.
     */
    private fun updateSeekBarStyle(showProgress: Boolean) {
        if (story?.type == Story.StoryType.INTERACTIVE) {
            itemView.findViewById<SeekBar>(R.id.seekBar).visibility = View.GONE
            itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            if (showProgress) {
                itemView.findViewById<View>(R.id.bottomMask).setBackgroundResource(R.drawable.bg_video_item_bottom_mask_focused)
                itemView.findViewById<LinearLayout>(R.id.progressView).visibility = View.VISIBLE
                itemView.findViewById<SeekBar>(R.id.seekBar).setProgressDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.style_story_video_seekbar))
                itemView.findViewById<SeekBar>(R.id.seekBar).setThumb(ContextCompat.getDrawable(itemView.context, R.drawable.shape_story_video_seekbar_thumb))
            } else {
                itemView.findViewById<View>(R.id.bottomMask).setBackgroundResource(R.drawable.bg_video_item_bottom_mask)
                itemView.findViewById<LinearLayout>(R.id.progressView).visibility = View.GONE
                itemView.findViewById<SeekBar>(R.id.seekBar).setProgressDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.style_story_video_seekbar_unfocused))
                itemView.findViewById<SeekBar>(R.id.seekBar).setThumb(ContextCompat.getDrawable(itemView.context, R.drawable.shape_story_video_seekbar_thumb_unfocused))
            }
        }
    }

    /**
     * Action mode restores the actions and info and hides the quiz. Progress mode hides the
     * actions and info so the progress row shows. Question mode shows the quiz, always hides the
     * event entrance and disables the seek bar.
     */
    private fun applyPlayState(mode: ControlMode) {
        when (mode) {
            ControlMode.Action -> {
                if (eventEntry != null && !typeTwo && renewalSource == null) {
                    itemView.findViewById<ImageView>(R.id.eventEntrance).visibility = View.VISIBLE
                }
                itemView.findViewById<LinearLayout>(R.id.actionContainer).visibility = View.VISIBLE
                // The alpha is reset because fadeOutActions leaves the actions container at 0.
                itemView.findViewById<LinearLayout>(R.id.actionContainer).alpha = 1f
                itemView.findViewById<LinearLayout>(R.id.infoContainer).visibility = View.VISIBLE
                updateSeekBarStyle(false)
                itemView.findViewById<SeekBar>(R.id.seekBar).isEnabled = true
                itemView.findViewById<ImageView>(R.id.questionCover).visibility = View.GONE
                itemView.findViewById<QuestionLayout>(R.id.questionLayout).visibility = View.GONE
            }
            ControlMode.Progress -> {
                if (eventEntry != null && !typeTwo && renewalSource == null) {
                    itemView.findViewById<ImageView>(R.id.eventEntrance).visibility = View.VISIBLE
                }
                itemView.findViewById<LinearLayout>(R.id.actionContainer).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.infoContainer).visibility = View.GONE
                updateSeekBarStyle(true)
                itemView.findViewById<SeekBar>(R.id.seekBar).isEnabled = true
                itemView.findViewById<ImageView>(R.id.questionCover).visibility = View.GONE
                itemView.findViewById<QuestionLayout>(R.id.questionLayout).visibility = View.GONE
            }
            ControlMode.Question -> {
                itemView.findViewById<ImageView>(R.id.eventEntrance).visibility = View.GONE
                itemView.findViewById<QuestionLayout>(R.id.questionLayout).visibility = View.VISIBLE
                itemView.findViewById<QuestionLayout>(R.id.questionLayout).alpha = 1f
                itemView.findViewById<LinearLayout>(R.id.actionContainer).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.infoContainer).visibility = View.GONE
                updateSeekBarStyle(false)
                itemView.findViewById<SeekBar>(R.id.seekBar).isEnabled = false
            }
        }
    }

    /**
     * Nothing is sent without a story or with an empty video list. An interactive story with a
     * chosen answer sends exit_option_play with the option id. Any other case sends exit_play for
     * the first video. The duration is the larger position in seconds, so 12500 ms gives "12.5".
     */
    fun reportExitPlay() {
        if (story == null) {
            return
        }
        if (story!!.videoList.isEmpty()) {
            return
        }

        if (story?.type == Story.StoryType.INTERACTIVE && selectedAnswer != null) {
            AnalyticsManager.getInstance(itemView.context).dispatchEvent("exit_option_play", listOf(
                    "article_id" to story!!.storyId.toString(),
                    "option_id" to selectedAnswer!!.id.toString(),
                    "duration" to (Math.max(storyView.player.currentPosition, maxPosition).toDouble() / 1000.0).toString()))
        } else {
            val params = mutableListOf(
                    "article_id" to story!!.storyId.toString(),
                    "media_id" to story!!.videoList[0].id.toString(),
                    "media_weight" to story!!.videoList[0].weight.toString(),
                    "duration" to (Math.max(storyView.player.currentPosition, maxPosition).toDouble() / 1000.0).toString()
            )
            AnalyticsManager.getInstance(itemView.context).dispatchEvent("exit_play", params)
        }
    }

    /**
     * The order of steps matters. bindSupport, bindCollect and bindFollow compare the incoming
     * story with the previous this.story, so this.story is replaced only after they run.
     */
    fun bind(story: Story, contract: VideoListContract, isLast: Boolean) {
        answered = false
        itemView.background = itemView.context!!.resources.getDrawable(R.drawable.placeholder_video)
        // The top inset becomes the vertical offset for the thumbnail, the video and the author
        // row.
        val thumbOffset = contract.getTopInset().toFloat()
        bindThumbnail(story, thumbOffset)

        labelVisible = !typeTwo && renewalSource == null && story.floatLabel.isNotBlank()
        itemView.findViewById<TextView>(R.id.labelText).text = story.floatLabel
        itemView.findViewById<LinearLayout>(R.id.labelContainer).setVisible(labelVisible)
        // With center crop, the author row moves down by the inset minus its margin, with a floor
        // of 0. For example, inset 80 and margin 24 give 56, while inset 10 gives 0. In the other
        // mode, both the video and the author row shift by the full inset.
        if (story.videoTransformStrategy == Story.VideoTransformStrategy.RESIZE_ASPECT_AND_CENTER_CROP) {
            itemView.findViewById<StoryVideoView>(R.id.storyVideoView).setScaleType(2)
            itemView.findViewById<LinearLayout>(R.id.authorContainer).translationY = Math.max(0f, thumbOffset - authorMarginTop)
            itemView.findViewById<StoryVideoView>(R.id.storyVideoView).translationY = 0f
        } else {
            itemView.findViewById<StoryVideoView>(R.id.storyVideoView).setScaleType(3)
            itemView.findViewById<LinearLayout>(R.id.authorContainer).translationY = thumbOffset
            itemView.findViewById<StoryVideoView>(R.id.storyVideoView).translationY = thumbOffset
        }
        // The loading view starts visible, and updateLoadingVisibility decides its final state.
        itemView.findViewById<LoadingView>(R.id.loadingView).visibility = View.VISIBLE

        this.contract = contract
        GlideApp.with(itemView).load(story.authorAvatar)
                .circleCrop(Color.WHITE, itemView.context?.dpToPx(1f) ?: 0)
                .into(itemView.findViewById<ImageView>(R.id.authorAvatarView))
        itemView.findViewById<TextView>(R.id.authorNameView).text = story.authorNickname + "：" // 全角冒号
        itemView.findViewById<TextView>(R.id.title).text = story.title
        // This listener captures the authorUid of the story bound in this call. Each bind replaces
        // it.
        val authorClick = object : View.OnClickListener {

            override fun onClick(view: View?) {
                this@StoryViewHolder.contract?.onAuthorClick(story.authorUid)
            }
        }
        itemView.findViewById<ImageView>(R.id.authorAvatarView).setOnClickListener(authorClick)
        itemView.findViewById<TextView>(R.id.authorNameView).setOnClickListener(authorClick)
        bindSupport(story)
        bindCollect(story)
        bindFollow(story)
        bindShare(story)
        updateLoadingVisibility()
        // The video is set only for a new story id or after a load error. Rebinding the same story
        // keeps the loaded video.
        if (this.story == null || this.story!!.storyId != story.storyId || needsReload) {
            needsReload = false
            itemView.findViewById<StoryVideoView>(R.id.storyVideoView).setStory(story)
        }
        this.story = story
        // Interactive stories start again at the root question with its answers' videos.
        // fastSelect shows only when the root has been answered before.
        if (story.type == Story.StoryType.INTERACTIVE) {
            question = this.story?.quiz?.rootQuestion
            selectedAnswer = null
            val rootQuestion = question
            if (rootQuestion != null) {
                itemView.findViewById<StoryVideoView>(R.id.storyVideoView).setQuizVideos(rootQuestion.answers)
                itemView.findViewById<QuestionLayout>(R.id.questionLayout).question = rootQuestion
            }
            itemView.findViewById<ImageView>(R.id.fastSelect).setVisible(question?.hasBeenAnswered == true)
        } else {
            question = null
            selectedAnswer = null
        }
        // Only error type 10001 is handled. It marks the holder for reload and passes the current
        // adapterPosition to onPageChanged.
        itemView.findViewById<StoryVideoView>(R.id.storyVideoView).setCallback(object : StoryVideoView.ErrorCallback {

            override fun onError(errorType: Int, e: Exception?) {
                if (errorType == 10001) {
                    // 下次绑定时重新设置视频
                    needsReload = true
                    contract.onPageChanged(adapterPosition)
                }
            }
        })
        // A tap pauses playback when it is playing, shows the indicator and sends
        // click_pause_button. Otherwise it resumes playback. Both paths store the result in paused
        // and then send click_video_zone.
        itemView.findViewById<StoryVideoView>(R.id.storyVideoView).setOnClickListener {
            paused = if (storyView.isPlaying()) {
                storyView.pause()
                itemView.findViewById<ImageView>(R.id.pauseIndicator).visibility = View.VISIBLE
                val params = listOf(
                        "video_id" to this@StoryViewHolder.story?.storyId.toString(),
                        "author_id" to this@StoryViewHolder.story?.authorUid.toString(),
                        "player_type" to if (typeTwo) "type2" else "type1"
                )
                AnalyticsManager.getInstance(itemView.context).dispatchEvent("click_pause_button", params)
                true
            } else {
                itemView.findViewById<ImageView>(R.id.pauseIndicator).visibility = View.GONE
                storyView.play()
                false
            }
            val params = listOf(
                    "video_id" to story.storyId.toString(),
                    "author_id" to story.authorUid.toString(),
                    "player_type" to if (typeTwo) "type2" else "type1"
            )
            AnalyticsManager.getInstance(it.context).dispatchEvent("click_video_zone", params)
        }
        itemView.findViewById<LinearLayout>(R.id.progressView).visibility = View.GONE
        hideDebugInfo()
        // Not last: the button asks the contract to move on. Last with more content: it opens
        // home. Otherwise it reuses the toHome handler through performClick. Each path sends
        // click_cancel_reelect_button with its own button_name.
        if (!isLast) {
            itemView.findViewById<TextView>(R.id.navigateText).setText(R.string.quiz_navigation_next)
            itemView.findViewById<LinearLayout>(R.id.navigate).setOnClickListener {
                contract.onPlaybackEnded()
                val params = listOf(
                        "puzzle_id" to this@StoryViewHolder.story?.storyId.toString(),
                        "button_name" to "next_button"
                )
                AnalyticsManager.getInstance(it.context).dispatchEvent("click_cancel_reelect_button", params)
            }
        } else if (hasMore) {
            itemView.findViewById<TextView>(R.id.navigateText).setText(R.string.quiz_navigation_more)
            itemView.findViewById<LinearLayout>(R.id.navigate).setOnClickListener {
                it.context.startActivity(MainActivity.newHomeIntent(it.context).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                })
                val params = listOf(
                        "puzzle_id" to this@StoryViewHolder.story?.storyId.toString(),
                        "button_name" to "more_button"
                )
                AnalyticsManager.getInstance(it.context).dispatchEvent("click_cancel_reelect_button", params)
            }
        } else {
            itemView.findViewById<TextView>(R.id.navigateText).setText(R.string.quiz_navigation_back)
            itemView.findViewById<LinearLayout>(R.id.navigate).setOnClickListener {
                itemView.findViewById<Button>(R.id.toHome).performClick()
                val params = listOf(
                        "puzzle_id" to this@StoryViewHolder.story?.storyId.toString(),
                        "button_name" to "back_button"
                )
                AnalyticsManager.getInstance(it.context).dispatchEvent("click_cancel_reelect_button", params)
            }
        }
    }

    /**
     * This refreshes the counters and buttons without touching the video or the quiz. story is
     * assigned last so the binders compare against the old values.
     */
    fun updateStory(story: Story) {
        bindSupport(story)
        bindCollect(story)
        bindFollow(story)
        bindShare(story)
        this.story = story
    }

    /**
     * This re-attaches playerListener and the tracker to whatever player the view holds now. The
     * loading view hides while the video plays, after a user pause, when the complete layout
     * shows, or when an interactive story's question is up.
     */
    fun updateLoadingVisibility() {
        if (story?.type == Story.StoryType.INTERACTIVE) {
            itemView.findViewById<SeekBar>(R.id.seekBar).visibility = View.GONE
            itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            itemView.findViewById<SeekBar>(R.id.seekBar).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
        itemView.findViewById<StoryVideoView>(R.id.storyVideoView).player?.addListener(playerListener)
        if (storyView.player == null) {
            progressTracker.detachPlayer()
        } else {
            progressTracker.attachPlayer(storyView.player)
        }
        itemView.findViewById<LoadingView>(R.id.loadingView).visibility = if (itemView.findViewById<StoryVideoView>(R.id.storyVideoView).isPlaying()
                || paused
                || isCompleteShown()
                || story?.type == Story.StoryType.INTERACTIVE && itemView.findViewById<QuestionLayout>(R.id.questionLayout).visibility == View.VISIBLE) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
    }

    /**
     * The seek bar goes back to 0/0, so the next player starts from an empty bar.
     */
    fun releaseVideo() {
        itemView.findViewById<StoryVideoView>(R.id.storyVideoView).player?.removeListener(playerListener)
        progressTracker.detachPlayer()
        itemView.findViewById<SeekBar>(R.id.seekBar).max = 0
        itemView.findViewById<SeekBar>(R.id.seekBar).progress = 0
    }

    /**
     * Playback does not resume after a user pause, while the complete layout shows, or while an
     * interactive story shows its question or reselect overlay.
     */
    fun resumeIfNeeded() {
        if (paused || isCompleteShown()) {
            return
        }
        if (story?.type == Story.StoryType.INTERACTIVE && (itemView.findViewById<QuestionLayout>(R.id.questionLayout).visibility == View.VISIBLE ||
                        itemView.findViewById<ConstraintLayout>(R.id.reselectLayout).visibility == View.VISIBLE)) {
            return
        }
        storyView.play()
    }

    fun isPaused(): Boolean {
        return paused
    }

    /**
     * A click sends the negation of the bound story's currentUserSupported. It does not change the
     * icon itself.
     */
    private fun bindSupport(story: Story) {
        itemView.findViewById<TextView>(R.id.supportCountView).text = story.supportCount.toString()
        if (this.story != null && this.story?.currentUserSupported != story.currentUserSupported) {
            itemView.findViewById<ImageView>(R.id.supportView).setImageResource(
                    if (!story.currentUserSupported)
                        R.drawable.ic_thumb
                    else
                        R.drawable.ic_thumb_solid)
        } else {
            itemView.findViewById<ImageView>(R.id.supportView).setImageResource(
                    if (!story.currentUserSupported)
                        R.drawable.ic_thumb
                    else
                        R.drawable.ic_thumb_solid)
        }
        itemView.findViewById<LinearLayout>(R.id.supportContainer).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                contract?.onLikeChanged(story.storyId, !story.currentUserSupported)
            }
        })
    }

    /**
     * The label text comes from resources: collected or collect. A click sends the negation of the
     * bound story's currentUserCollected.
     */
    private fun bindCollect(story: Story) {
        itemView.findViewById<TextView>(R.id.collectCountView).text = itemView.context.getString(
                if (story.currentUserCollected) R.string.story_state_collected else R.string.action_collect)
        if (this.story != null && this.story?.currentUserCollected != story.currentUserCollected) {
            itemView.findViewById<ImageView>(R.id.collectView).setImageResource(
                    if (!story.currentUserCollected)
                        R.drawable.ic_star
                    else
                        R.drawable.ic_star_solid)
        } else {
            itemView.findViewById<ImageView>(R.id.collectView).setImageResource(
                    if (!story.currentUserCollected)
                        R.drawable.ic_star
                    else
                        R.drawable.ic_star_solid)
        }
        itemView.findViewById<LinearLayout>(R.id.collectContainer).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                contract?.onFavoriteChanged(story.storyId, !story.currentUserCollected)
            }
        })
    }

    /**
     * This redraws only the icon and count. this.story is left as it is.
     */
    fun updateSupport(story: Story) {
        if (story.currentUserSupported) {
            itemView.findViewById<ImageView>(R.id.supportView).setImageResource(R.drawable.ic_thumb_solid)
        } else {
            itemView.findViewById<ImageView>(R.id.supportView).setImageResource(R.drawable.ic_thumb)
        }
        itemView.findViewById<TextView>(R.id.supportCountView).text = story.supportCount.toString()
    }

    /**
     * This redraws the icon and label without replacing this.story.
     */
    fun updateCollect(story: Story) {
        if (story.currentUserCollected) {
            itemView.findViewById<ImageView>(R.id.collectView).setImageResource(R.drawable.ic_star_solid)
            itemView.findViewById<TextView>(R.id.collectCountView).text = "已收藏"
        } else {
            itemView.findViewById<ImageView>(R.id.collectView).setImageResource(R.drawable.ic_star)
            itemView.findViewById<TextView>(R.id.collectCountView).text = "收藏"
        }
    }

    /**
     * bindFollow runs before the assignment so that it can detect the change from not followed to
     * followed.
     */
    fun updateFollow(story: Story) {
        bindFollow(story)
        this.story = story
    }

    /**
     * The image and scale are reset first, because an earlier animation may have shrunk the button
     * to 0. It animates only when the same story goes from not followed to followed: it shows the
     * followed icon, waits 600 ms, shrinks over 300 ms, then goes GONE. Otherwise the button is
     * visible exactly when the author is not followed.
     */
    private fun bindFollow(story: Story) {
        itemView.findViewById<ImageView>(R.id.followAuthorBtn).setImageResource(R.drawable.ic_player_author_follow)
        itemView.findViewById<ImageView>(R.id.followAuthorBtn).scaleX = 1F
        itemView.findViewById<ImageView>(R.id.followAuthorBtn).scaleY = 1F
        if (this.story != null && this.story!!.storyId == story.storyId &&
                this.story?.author?.isFollowed != story.author.isFollowed &&
                story.author.isFollowed) {
            itemView.findViewById<ImageView>(R.id.followAuthorBtn).setImageResource(R.drawable.ic_player_author_followed)
            itemView.findViewById<ImageView>(R.id.followAuthorBtn).clearAnimation()
            itemView.findViewById<ImageView>(R.id.followAuthorBtn).animate().scaleX(0F).scaleY(0F).setDuration(300).withEndAction {
                itemView.findViewById<ImageView>(R.id.followAuthorBtn).visibility = View.GONE
            }.setStartDelay(600).start()
        } else {
            itemView.findViewById<ImageView>(R.id.followAuthorBtn).setVisible(!story.author.isFollowed)
        }
        itemView.findViewById<ImageView>(R.id.followAuthorBtn).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                // A tap on an author already followed does nothing, so the value sent is always
                // true.
                if (story.author.isFollowed) {
                    return
                }
                contract?.onFollowClick(story.authorUid, !story.author.isFollowed)
            }
        })
    }

    /**
     * On tap, the cover is loaded at 256x256 on the io scheduler through a blocking get. map then
     * builds ShareContent on that same thread, using the title or a default text. The result is
     * delivered on the main thread to onShare. A failure goes to the empty error handler, and no
     * share happens.
     */
    private fun bindShare(story: Story) {
        itemView.findViewById<TextView>(R.id.shareCount).text = story.shareCount.toString()
        itemView.findViewById<LinearLayout>(R.id.shareContainer).setOnClickListener { v ->
            // 上一次分享尚未完成
            if (shareGuard?.isDisposed == false) {
                return@setOnClickListener
            }
            AnalyticsManager.getInstance(v.context).dispatchEvent("click_share_button", listOf(
                    "video_id" to story.storyId.toString(),
                    "author_id" to story.authorUid.toString(),
                    "player_type" to if (typeTwo) "type2" else "type1"))
            val single = Single.create<Bitmap> { e ->
                try {
                    e.onSuccess(GlideApp.with(itemView)
                            .asBitmap().load(story.cover).centerCrop().submit(256, 256).get())
                } catch (ex: Exception) {
                    e.onError(ex)
                }
            }.subscribeOn(Schedulers.io())
                    .map {
                        val resources = itemView.context.resources
                        val primaryText = if (story.title.isNotBlank()) {
                            story.title
                        } else {
                            resources.getString(R.string.share_video_primary_text)
                        }
                        val secondaryText = resources.getString(R.string.share_video_secondary_text)
                        val thumbnailUrl = story.cover
                        val content = ContentUrl(ApiConfig.getCurrentConfig().shareUrl(story.storyId))
                        ShareContent(primaryText, secondaryText, it, thumbnailUrl, content)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
            shareGuard = single.subscribeSingle({ shareContent ->
                contract?.onShare(story.storyId, shareContent)
            }, { })
        }
    }

    /**
     * When isCenter is false the playlist restarts. The state is then cleared and the quiz
     * returns to its root question. maxPosition goes back to -1, so any real position wins in the
     * next exit report. releaseVideo runs last and detaches the player.
     */
    fun resetPlayback(isCenter: Boolean) {
        needsReload = false

        if (!isCenter) {
            itemView.findViewById<StoryVideoView>(R.id.storyVideoView).restartPlaylist()
        }
        // Interactive stories go back to the root question, with fastSelect shown if it has been
        // answered before.
        if (story?.type == Story.StoryType.INTERACTIVE) {
            question = story?.quiz?.rootQuestion
            selectedAnswer = null
            val rootQuestion = question
            if (rootQuestion != null) {
                itemView.findViewById<StoryVideoView>(R.id.storyVideoView).setQuizVideos(rootQuestion.answers)
                itemView.findViewById<QuestionLayout>(R.id.questionLayout).question = rootQuestion
            }
            itemView.findViewById<ImageView>(R.id.fastSelect).setVisible(question?.hasBeenAnswered == true)
        }
        maxPosition = -1L
        itemView.findViewById<ConstraintLayout>(R.id.reselectLayout).visibility = View.GONE
        itemView.findViewById<LinearLayout>(R.id.completeLayout).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.pauseIndicator).visibility = View.GONE
        paused = false
        // Action mode hides the quiz overlays and restores the actions after any fade.
        applyPlayState(ControlMode.Action)
        itemView.findViewById<StoryVideoView>(R.id.storyVideoView).reset()
        releaseVideo()
    }

    /**
     * This returns the duration, or null without a player.
     */
    val storyPlayerDuration: Long?
        get() = storyView.player?.duration

    /**
     * This is null when the view holds no player.
     */
    val playerPosition: Long?
        get() = storyView.player?.currentPosition

    /**
     * This acts only while progressView or the complete layout is visible. Without a player, it
     * saves 0. The tracker's animation is cancelled before the pause.
     */
    fun pauseForSeek() {
        if (!isProgressVisible() && !isCompleteShown()) {
            return
        }
        savedPosition = playerPosition ?: 0L
        progressTracker.cancelAnimation()
        storyView.pause()
    }

    /**
     * This does nothing while the complete layout shows. The bar's progress is used as a player
     * position in ms. The direction counts as forward only when the drop point is past
     * savedPosition, so 20000 then 15000 is backward, and an equal position also counts as
     * backward.
     */
    fun onSeekProgress(seekCompleted: Boolean) {
        if (isCompleteShown()) {
            return
        }

        val curProgress = itemView.findViewById<SeekBar>(R.id.seekBar).progress.toLong()
        storyView.player?.seekTo(curProgress)
        maxPosition = Math.max(maxPosition, curProgress)
        storyView.play()

        val eventName = if (curProgress - savedPosition > 0) "slide_video_forward" else "slide_video_backward"
        // This is the fraction of the duration reached before the drag. Ranges are checked
        // in order, so exactly 0.1 falls in "0.1" and exactly 0.5 in "0.1_0.5". Example: 20000 /
        // 100000 = 0.2, which gives "0.1_0.5". A zero duration gives infinity or NaN, and
        // both land in "0.5_1".
        val course = savedPosition.toFloat() / storyView.player.duration
        AnalyticsManager.getInstance(itemView.context).dispatchEvent(eventName, listOf(
                "video_id" to story?.storyId.toString(),
                "author_id" to story?.authorUid.toString(),
                "player_type" to if (typeTwo) "type2" else "type1",
                "video_course" to if (course in 0.0f..0.1f) {
                    "0.1"
                } else if (course in 0.1f..0.5f) {
                    "0.1_0.5"
                } else {
                    "0.5_1"
                }
        ))
    }

    fun setAuthorVisible(isVisible: Boolean) {
        // This toggles only the author row.
        itemView.findViewById<LinearLayout>(R.id.authorContainer).setVisible(isVisible)
    }

    fun showComplete() {
        // Only the visibility changes here. The buttons inside were wired in init.
        itemView.findViewById<LinearLayout>(R.id.completeLayout).visibility = View.VISIBLE
    }

    /**
     * For at >= 0, a toast shows with !isPrimary. After 1000 ms the quiz fades over 300 ms. It
     * then moves to the answer's target question, records the answer, plays its child video by id,
     * and loads the next question's answers if there is one. A negative at only refreshes the
     * answers and animates them in again.
     */
    fun showAnswerResult(position: Int, at: Int, answer: Answer) {
        if (at >= 0) {
            itemView.findViewById<QuestionLayout>(R.id.questionLayout).showToast(position, at, !answer.isPrimary)
            itemView.findViewById<QuestionLayout>(R.id.questionLayout).animate().alpha(0f).setDuration(300).setStartDelay(1000).withEndAction {
                answered = false
                question = answer.targetQuestion
                selectedAnswer = answer

                itemView.findViewById<StoryVideoView>(R.id.storyVideoView).playChildVideo(answer.id)

                val nextQuestion = question
                if (nextQuestion != null) {
                    itemView.findViewById<QuestionLayout>(R.id.questionLayout).question = nextQuestion
                    itemView.findViewById<StoryVideoView>(R.id.storyVideoView).setQuizVideos(nextQuestion.answers)
                }
                itemView.findViewById<ImageView>(R.id.fastSelect).setVisible(question?.hasBeenAnswered == true)
                applyPlayState(ControlMode.Action)
                // Setting this last makes playerListener skip state 4 until state 2 arrives for
                // the child video.
                questionVisible = true
            }.start()
        } else {
            itemView.findViewById<QuestionLayout>(R.id.questionLayout).updateAnswers()
            itemView.findViewById<QuestionLayout>(R.id.questionLayout).animateAnswersIn()
        }
    }

    /**
     * The actions fade to 0 over 300 ms. Only then do the Question mode and the answers' entry
     * animation start. clearAnimation stops an earlier fade first.
     */
    private fun fadeOutActions() {
        itemView.findViewById<LinearLayout>(R.id.actionContainer).clearAnimation()
        itemView.findViewById<LinearLayout>(R.id.actionContainer).animate().alpha(0f).setDuration(300).withEndAction {
            applyPlayState(ControlMode.Question)
            itemView.findViewById<QuestionLayout>(R.id.questionLayout).animateAnswersIn()
        }.start()
    }

    private fun isProgressVisible(): Boolean {
        return itemView.findViewById<LinearLayout>(R.id.progressView).visibility == View.VISIBLE
    }

    fun isCompleteShown(): Boolean {
        return itemView.findViewById<LinearLayout>(R.id.completeLayout).visibility == View.VISIBLE
    }

    val isFreeStory: Boolean
        get() = story?.type != Story.StoryType.INTERACTIVE || selectedAnswer == null

    /**
     * Example: progress 75000 and max 180000 give "01:15" and "/03:00".
     */
    private fun updateProgressText() {
        val max = itemView.findViewById<SeekBar>(R.id.seekBar).max
        val progress = itemView.findViewById<SeekBar>(R.id.seekBar).progress
        itemView.findViewById<TextView>(R.id.progress).text = formatTime(progress)
        itemView.findViewById<TextView>(R.id.max).text = "/" + formatTime(max)
    }

    /**
     * Minutes are not wrapped at 60, so 3725000 ms gives 62 minutes and 5 seconds, "62:05".
     */
    private fun formatTime(time: Int): String {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(time.toLong())
        val seconds = TimeUnit.MILLISECONDS.toSeconds(time.toLong()) - TimeUnit.MINUTES.toSeconds(minutes)
        return String.format("%02d:%02d", minutes, seconds)
    }

    private fun hideDebugInfo() {
        itemView.findViewById<TextView>(R.id.videoDebugInfo).visibility = View.GONE
    }

    /**
     * Only the first video's image is used. Center crop keeps the thumbnail unshifted, while
     * FIT_XY shifts it by the inset like the video. An empty list or an empty URL hides the
     * thumbnail.
     */
    private fun bindThumbnail(story: Story, thumbOffset: Float) {
        if (story.videoList.isNotEmpty()) {
            if (story.videoTransformStrategy == Story.VideoTransformStrategy.RESIZE_ASPECT_AND_CENTER_CROP) {
                itemView.findViewById<ImageView>(R.id.videoThumbImage).scaleType = ImageView.ScaleType.CENTER_CROP
                itemView.findViewById<ImageView>(R.id.videoThumbImage).translationY = 0f
            } else {
                itemView.findViewById<ImageView>(R.id.videoThumbImage).scaleType = ImageView.ScaleType.FIT_XY
                itemView.findViewById<ImageView>(R.id.videoThumbImage).translationY = thumbOffset
            }
            val firstThumbURL = story.videoList[0].videoImage

            if (!TextUtils.isEmpty(firstThumbURL)) {
                itemView.findViewById<ImageView>(R.id.videoThumbImage).visibility = View.VISIBLE
                GlideApp.with(itemView.context)
                        .load(firstThumbURL.withThumbSize)
                        .into(itemView.findViewById<ImageView>(R.id.videoThumbImage))

            } else {
                itemView.findViewById<ImageView>(R.id.videoThumbImage).visibility = View.GONE
            }
        } else {
            itemView.findViewById<ImageView>(R.id.videoThumbImage).visibility = View.GONE
        }
    }

    /**
     * The size query is added unless the URL already contains "imageView2", in any case.
     */
    private val String.withThumbSize: String
        get() = if (!contains("imageView2", true)) {
            "$this?imageView2/0/w/960/h/540/format/jpg"
        } else {
            this
        }

    /**
     * This does nothing for non-interactive stories. It pauses playback, shows the cover and the
     * quiz, loads the question image, and hands the question to the layout. fadeOutActions then
     * switches to Question mode.
     */
    private fun showQuestion(question: Question?) {
        if (story?.type != Story.StoryType.INTERACTIVE) {
            return
        }
        storyView.pause()
        itemView.findViewById<ImageView>(R.id.questionCover).visibility = View.VISIBLE
        itemView.findViewById<QuestionLayout>(R.id.questionLayout).visibility = View.VISIBLE
        GlideApp.with(itemView)
                .load(question?.questionImage)
                .into(itemView.findViewById<ImageView>(R.id.questionCover))
        itemView.findViewById<QuestionLayout>(R.id.questionLayout).question = question
        fadeOutActions()
    }
}
