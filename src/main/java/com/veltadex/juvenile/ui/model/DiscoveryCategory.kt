/*
 * Turns a top-article DTO into an immutable category row for a discovery list, and supplies the
 * DiffUtil setup that an AsyncListDiffer uses to update that list. fromDto fills each field from
 * the DTO, with an empty string or -1 as the fallback. DiffCallback matches rows by id and
 * compares them by full data-class equality. It reports a change of only the follow state as a
 * payload.
 */
package com.veltadex.juvenile.ui.model

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import com.veltadex.juvenile.model.TopArticleItem

data class DiscoveryCategory(
    val id: Int,
    val name: String = "",
    val description: String = "",
    val avatar: String = "",
    val type: CategoryType = CategoryType.Unknown,
    val targetId: String = "",
    val followed: Boolean = false,
    val stories: List<Story> = emptyList(),
    val topStoryType: Story.StoryType = Story.StoryType.NORMAL
) {
    enum class CategoryType {
        Unknown,
        Author,
        Tag;

        companion object {
            /**
             * Matching ignores case, so "AUTHOR" gives Author, while null or any other text gives
             * Unknown.
             */
            fun fromString(s: String?) = when(s?.toLowerCase()) {
                "author" -> Author
                "tag" -> Tag
                else -> Unknown
            }
        }
    }

    companion object {
        fun fromDto(item: TopArticleItem): DiscoveryCategory {
            // A missing id becomes -1, so rows lacking ids all share id -1 and are matched as the
            // same item by DiffCallback.
            val id = item.id ?: -1
            val name = item.objData?.name ?: ""
            val description = item.objData?.description ?: ""
            val avatar = item.topArticleImage ?: ""
            val type = CategoryType.fromString(item.objType)
            val targetId = item.objId ?: ""
            val storyType = Story.StoryType.parse(item.topArticleType)
            // followed and stories are not set here, so they stay false and empty.
            return DiscoveryCategory(id, name, description, avatar, type, targetId, topStoryType = storyType)
        }

        fun getDiffConfig(): AsyncDifferConfig<DiscoveryCategory> =
            AsyncDifferConfig.Builder<DiscoveryCategory>(DiffCallback()).build()

        class DiffCallback: DiffUtil.ItemCallback<DiscoveryCategory>() {
            override fun areItemsTheSame(oldItem: DiscoveryCategory, newItem: DiscoveryCategory) =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: DiscoveryCategory, newItem: DiscoveryCategory) =
                oldItem == newItem

            // A change of the follow state alone is sent as a payload
            override fun getChangePayload(oldItem: DiscoveryCategory, newItem: DiscoveryCategory): Any? {
                // The payload is the new Boolean, so a switch from false to true sends true; other
                // changes fall back to the default null payload and a full rebind.
                if (oldItem.followed != newItem.followed) return newItem.followed
                return super.getChangePayload(oldItem, newItem)
            }
        }
    }
}
