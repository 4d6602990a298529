/*
 * Feeds a RecyclerView with a header row at position 0 followed by discovery categories diffed in
 * the background by an AsyncListDiffer. The differ reports changes through an
 * AdapterListUpdateCallback built with this adapter and 1, and each change is also repeated to an
 * optional outside callback with positions shifted by offset(). The header is stored separately
 * and refreshes only row 0. Attaching and detaching the header holder start and stop its automatic
 * scrolling.
 */
package com.veltadex.juvenile.ui.discovery

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.model.DiscoveryCategory
import com.veltadex.juvenile.ui.model.DiscoveryHeader
import com.veltadex.juvenile.ui.slideguide.AdapterListUpdateCallback

class DiscoveryAdapter(
    private val listener: DiscoveryListener? = null,
    updateCallback: ListUpdateCallback? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object

    private var header: DiscoveryHeader? = null
    /**
     * Each override calls super first, so this adapter is updated, and then repeats the change to
     * updateCallback.
     */
    private val discoveryDiffer = AsyncListDiffer<DiscoveryCategory>(
        object : AdapterListUpdateCallback(this, 1) {
            override fun onChanged(position: Int, count: Int, payload: Any?) {
                super.onChanged(position, count, payload)
                updateCallback?.onChanged(position + offset(), count, payload)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                super.onMoved(fromPosition, toPosition)
                updateCallback?.onMoved(fromPosition + offset(), toPosition + offset())
            }

            override fun onInserted(position: Int, count: Int) {
                super.onInserted(position, count)
                updateCallback?.onInserted(position + offset(), count)
            }

            override fun onRemoved(position: Int, count: Int) {
                super.onRemoved(position, count)
                updateCallback?.onRemoved(position + offset(), count)
            }
        },
        DiscoveryCategory.getDiffConfig()
    )

    @JvmName("updateHeader")
    fun setHeader(header: DiscoveryHeader?) {
        this.header = header
        // Row 0 exists even while header is null, so a new header is an in-place change of item 0.
        notifyItemChanged(0)
    }

    fun submitList(data: List<DiscoveryCategory>?) {
        discoveryDiffer.submitList(data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.item_discovery_header, parent, false)
                BannerViewHolder(view, listener = listener)
            }
            1 -> {
                val view = inflater.inflate(R.layout.item_discovery_category, parent, false)
                CategoryViewHolder(
                    view,
                    width = (parent.width - parent.context.dpToPx(35f)) / 2,
                    listener = listener
                )
            }
            else -> super.createViewHolder(parent, viewType)
        }
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty or null list still yields 1 item.
        return discoveryDiffer.currentList.size  + 1
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> 0
            else -> 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CategoryViewHolder) {
            // Shifts by one for the header; getOrNull yields null rather than throwing if the list
            // has changed, and bind then only hides the badge.
            holder.bind(discoveryDiffer.currentList.getOrNull(position - 1))
        } else if (holder is BannerViewHolder) {
            // While header is null the banner holder is left as it was.
            header?.let { holder.bind(it) }
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is BannerViewHolder) {
            // Auto-scrolling runs only while the header is attached to the window.
            holder.startAutoScroll()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is BannerViewHolder) {
            holder.stopAutoScroll()
        }
    }
}
