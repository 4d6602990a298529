package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.CollectedArticle
import org.b.a.e_2

data class CollectStoryItem(val story: Story, val collectAt: String) {

    companion object {

        /**
         * collectAt is never null; when missing it takes the string form of e_2.a().
         */
        fun fromItem(item: CollectedArticle) =
            CollectStoryItem(Story.fromItem(item), (item.collectAt ?: e_2.a().toString()))

    }

}
