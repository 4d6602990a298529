/*
 * Lists recommendation cards, each bound into an AuthorCardViewHolder under a single view type.
 * Cards arrive through the AsyncListDiffer returned by getDiffer, and the adapter reads its
 * currentList for both count and binding, so callers submit new lists through the differ rather
 * than through the adapter.
 */
package com.veltadex.juvenile.ui.authors

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.model.FollowRecommendCard
import com.veltadex.juvenile.ui.slideguide.AdapterListUpdateCallback

class RecommendAuthorAdapter(
        private val listener: FollowActionListener? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * No header offset is passed here, so diff positions map straight to adapter positions.
     */
    private val differ = AsyncListDiffer(AdapterListUpdateCallback(this), FollowRecommendCard.createAsyncDiffer())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recommend_author_card, parent, false)
        return AuthorCardViewHolder(view, listener)
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AuthorCardViewHolder) {
            holder.bind(differ.currentList[position])
        }
    }

    fun getDiffer(): AsyncListDiffer<FollowRecommendCard> {
        return differ
    }
}
