/*
 * Pages through discovery banners as ImageViews sized to the pager, loading each image with 5dp
 * rounded corners and sending taps to the listener. With two or more banners it reports
 * Int.MAX_VALUE pages and maps each page onto the list by remainder, so swiping seems endless.
 */
package com.veltadex.juvenile.ui.discovery

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.model.DiscoveryEvent
import com.veltadex.juvenile.ui.slideguide.ImageLoader

class BannerPagerAdapter(
    val banners: List<DiscoveryEvent>,
    private val listener: DiscoveryListener?
) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context).apply {
            // Uses the container's current size; before the pager is laid out both are 0.
            layoutParams = ViewGroup.LayoutParams(
                container.width,
                container.height
            )
        }
        val item = banners[getRealPosition(position)]
        ImageLoader.with(container)
            .load(item.bannerImage)
            .roundedCorners(container.context.dpToPx(5f))
            .into(imageView)
        imageView.setOnClickListener { listener?.onBannerClick(item) }
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any) = view == obj

    // More than one banner pages endlessly.
    override fun getCount(): Int {
        return if (banners.isEmpty()) {
            0
        } else if (banners.size == 1) {
            1
        } else {
            Int.MAX_VALUE
        }
    }

    fun getRealPosition(position: Int): Int {
        // Example: with 3 banners, page 7 maps to banner 1. An empty list would divide by zero,
        // but getCount then reports 0 pages.
        return position % banners.size
    }
}
