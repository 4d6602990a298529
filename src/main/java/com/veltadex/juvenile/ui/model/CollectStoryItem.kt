package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.CollectedArticle
import org.threeten.bp.Instant

data class CollectStoryItem(val story: Story, val collectAt: String) {

    companion object {

        /**
         * collectAt is never null; when missing it takes the string form of Instant.now().
         */
        fun fromItem(item: CollectedArticle) =
            CollectStoryItem(Story.fromDetailDto(item), (item.collectAt ?: Instant.now().toString()))

    }

}
