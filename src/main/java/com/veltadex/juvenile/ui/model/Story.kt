/*
 * Story is the UI model for one article, built by three factory functions from the ArticleItem,
 * CollectedArticle and Article DTOs. Each factory replaces missing values with defaults and maps
 * raw string and boolean fields to the nested enums through their companion parsers. supportCount,
 * isCurrentUserSupported and isCurrentUserCollected are var, so they can change after
 * construction, and the getter aliases below read them live. createDiffConfig supplies the
 * callback a RecyclerView differ uses to match items by id and refresh them when any constructor
 * property differs.
 */
package com.veltadex.juvenile.ui.model

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import com.veltadex.juvenile.model.Article
import com.veltadex.juvenile.model.ArticleItem
import com.veltadex.juvenile.model.ArticleVideo
import com.veltadex.juvenile.model.CollectedArticle
import com.veltadex.juvenile.ui.widget.quiz.Quiz

data class Story(
    val id: Long,

    val title: String = "",
    val cover: String = "",
    val author: Author = Author(),
    //caution: depend on author
    val authorUid: Int = 0,
    val authorAvatar: String = "",
    val authorNickname: String = "",
    val videoList: List<ArticleVideo> = listOf(),
    var supportCount: Int = 0,
    val shareCount: Int = 0,
    var isCurrentUserSupported: Boolean = false,
    var isCurrentUserCollected: Boolean = false,
    val publishedAt: String = "",
    val videoPlayStrategy: VideoPlayStrategy = VideoPlayStrategy.LOOP_PAGE,
    val videoTransformStrategy: VideoTransformStrategy = VideoTransformStrategy.RESIZE_ASPECT_AND_CENTER_CROP,
    val floatLabel: String = "",
    val type: StoryType = StoryType.NORMAL,
    val quiz: Quiz? = null
) {

    /**
     * This alias returns id. It has no backing field of its own.
     */
    val storyId: Long
        get() = id

    /**
     * These two getters read the var flags on each call, so they reflect any later change to them.
     */
    val currentUserSupported: Boolean
        get() = isCurrentUserSupported

    val currentUserCollected: Boolean
        get() = isCurrentUserCollected

    /**
     * Parsed from the DTO's videoPlayForm string by parse below.
     */
    enum class VideoPlayStrategy {
        LOOP_PAGE,
        LOOP_STORY, //todo the true semantic of this enum
        NORMAL;

        companion object {
            /**
             * Case is ignored. Null or "repeat" gives LOOP_PAGE; "order" and any other text give
             * NORMAL. For example, "Repeat" gives LOOP_PAGE and "" gives NORMAL.
             */
            fun parse(value: String?): VideoPlayStrategy = when {
                value == null -> LOOP_PAGE
                value.toLowerCase() == "repeat" -> LOOP_PAGE
                value.toLowerCase() == "order" -> NORMAL
                else -> NORMAL
            }
        }
    }

    enum class VideoTransformStrategy {
        RESIZE_ASPECT_AND_TOP,
        RESIZE_ASPECT_AND_CENTER_CROP;

        companion object {
            /**
             * True or null gives RESIZE_ASPECT_AND_CENTER_CROP, which is also the constructor
             * default. Only an explicit false gives RESIZE_ASPECT_AND_TOP.
             */
            fun fromBoolean(value: Boolean?): VideoTransformStrategy = when {
                value != null -> if (value) RESIZE_ASPECT_AND_CENTER_CROP else RESIZE_ASPECT_AND_TOP
                else -> RESIZE_ASPECT_AND_CENTER_CROP
            }
        }
    }

    enum class StoryType {
        NORMAL,
        INTERACTIVE;

        companion object {
            /**
             * The match is exact and case-sensitive, so "Interactive", null and "" all give
             * NORMAL.
             */
            fun parse(value: String?): StoryType = if (value == "interactive") INTERACTIVE else NORMAL
        }
    }


    companion object {
        /**
         * Every nullable field is replaced by a default: a missing id becomes -1, strings become
         * "", counts become 0 and flags become false. The avatar tries the author's large avatar,
         * then defaultAvatar, then "". The quiz gets the first video's finalVideoImage, or null
         * when there are no videos. Only this factory fills floatLabel, from followTips.
         */
        fun fromDto(item: ArticleItem): Story {
            return Story(
                id = item.id ?: -1L,
                title = item.title ?: "",
                cover = item.coverImg?.normal ?: "",
                author = Author.fromItem(item.author),
                authorUid = item.author?.id ?: 0,
                authorAvatar = item.author?.let { it.avatar?.large ?: it.defaultAvatar }
                    ?: "",
                authorNickname = item.author?.nickname ?: "",
                supportCount = item.finalSupportCount ?: 0,
                shareCount = item.finalShareCount ?: 0,
                videoList = item.articleVideoMedias ?: listOf(),
                isCurrentUserSupported = item.curUserHasSupportedThisStory ?: false,
                isCurrentUserCollected = item.curUserHasCollectedThisStory ?: false,
                publishedAt = item.publishedAt ?: "",
                videoPlayStrategy = VideoPlayStrategy.parse(item.videoPlayForm),
                videoTransformStrategy = VideoTransformStrategy.fromBoolean(item.isNewVideo),
                floatLabel = item.followTips ?: "",
                type = StoryType.parse(item.articleType),
                quiz = Quiz.create(
                    item.childOptionIds,
                    item.articleOptionMedias,
                    item.curUserHasChosen,
                    item.articleVideoMedias?.firstOrNull()?.finalVideoImage,
                    item.curUserHasTraversaledThisStory ?: false
                )
            )
        }

        /**
         * This uses the same mapping as fromDto, applied to a CollectedArticle. floatLabel is not
         * passed, so it keeps its default "".
         */
        fun fromDetailDto(item: CollectedArticle): Story {
            return Story(
                id = item.id ?: -1L,
                title = item.title ?: "",
                cover = item.coverImg?.normal ?: "",
                author = Author.fromItem(item.author),
                authorUid = item.author?.id ?: 0,
                authorAvatar = item.author?.let { it.avatar?.large ?: it.defaultAvatar }
                    ?: "",
                authorNickname = item.author?.nickname ?: "",
                supportCount = item.finalSupportCount ?: 0,
                shareCount = item.finalShareCount ?: 0,
                videoList = item.articleVideoMedias ?: listOf(),
                isCurrentUserSupported = item.curUserHasSupportedThisStory ?: false,
                isCurrentUserCollected = item.curUserHasCollectedThisStory ?: false,
                publishedAt = item.publishedAt ?: "",
                videoPlayStrategy = VideoPlayStrategy.parse(item.videoPlayForm),
                videoTransformStrategy = VideoTransformStrategy.fromBoolean(item.isNewVideo),
                type = StoryType.parse(item.articleType),
                quiz = Quiz.create(
                    item.childOptionIds,
                    item.articleOptionMedias,
                    item.curUserHasChosen,
                    item.articleVideoMedias?.firstOrNull()?.finalVideoImage,
                    item.curUserHasTraversaledThisStory ?: false
                )
            )
        }

        /**
         * This uses the same mapping as fromDetailDto, applied to an Article. floatLabel is again
         * left as "".
         */
        fun fromListDto(item: Article): Story {
            return Story(
                id = item.id ?: -1L,
                title = item.title ?: "",
                cover = item.coverImg?.normal ?: "",
                author = Author.fromItem(item.author),
                authorUid = item.author?.id ?: 0,
                authorAvatar = item.author?.let { it.avatar?.large ?: it.defaultAvatar }
                    ?: "",
                authorNickname = item.author?.nickname ?: "",
                supportCount = item.finalSupportCount ?: 0,
                shareCount = item.finalShareCount ?: 0,
                videoList = item.articleVideoMedias ?: listOf(),
                isCurrentUserSupported = item.curUserHasSupportedThisStory ?: false,
                isCurrentUserCollected = item.curUserHasCollectedThisStory ?: false,
                publishedAt = item.publishedAt ?: "",
                videoPlayStrategy = VideoPlayStrategy.parse(item.videoPlayForm),
                videoTransformStrategy = VideoTransformStrategy.fromBoolean(item.isNewVideo),
                type = StoryType.parse(item.articleType),
                quiz = Quiz.create(
                    item.childOptionIds,
                    item.articleOptionMedias,
                    item.curUserHasChosen,
                    item.articleVideoMedias?.firstOrNull()?.finalVideoImage,
                    item.curUserHasTraversaledThisStory ?: false
                )
            )
        }

        /**
         * The builder is given only the callback. Background diffing then runs on the executor
         * that AsyncDifferConfig chooses by default.
         */
        fun createDiffConfig(): AsyncDifferConfig<Story> = AsyncDifferConfig
            .Builder(DiffCallback())
            .build()
    }

    private class DiffCallback : DiffUtil.ItemCallback<Story>() {
        /**
         * Identity is decided by id alone. Two DTOs that both lacked an id both become -1, so they
         * are treated as the same item.
         */
        override fun areItemsTheSame(
            oldItem: Story,
            newItem: Story
        ): Boolean = oldItem.id == newItem.id

        /**
         * Data-class equality compares every constructor property, including the mutable counts
         * and flags, the video list and the quiz. A change in any one of them marks the item as
         * changed and causes a rebind.
         */
        override fun areContentsTheSame(
            oldItem: Story,
            newItem: Story
        ): Boolean = oldItem == newItem
    }
}
