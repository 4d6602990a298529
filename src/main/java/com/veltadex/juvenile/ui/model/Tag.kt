/*
 * Maps a TagCount with nullable fields into a Tag with non-null ones.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.TagCount

data class Tag(val id: Int, val count: Int, val name: String) {

    companion object {
        /**
         * A missing id becomes -1 and a missing count becomes 0.
         */
        fun fromItem(item: TagCount): Tag {
            return Tag(
                item.id ?: -1,
                item.count ?: 0,
                item.name ?: ""
            )
        }
    }

}
