/*
 * Shows the discovery header row, made of a looping, auto-advancing banner pager with dot
 * indicators and two cards for the top author and top story that open rank lists. bind filters the
 * banners, installs a fresh pager adapter and page listener, rebuilds the dots, and fills both
 * cards. Auto-scroll is a self-reposting Runnable on the ViewPager. startAutoScroll and
 * stopAutoScroll keep at most one copy pending. The page listener pauses it while the pager is
 * being dragged or settling and resumes it once idle, and also keeps the highlighted dot in step
 * with the page.
 */
package com.veltadex.juvenile.ui.discovery

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.discovery2.RankListFragment
import com.veltadex.juvenile.ui.model.DiscoveryHeader
import com.veltadex.juvenile.ui.slideguide.ImageLoader
import kotlinx.android.synthetic.main.item_discovery_header.view.*

class BannerViewHolder(itemView: View, private val listener: DiscoveryListener?) :
    RecyclerView.ViewHolder(itemView) {

    // Set at the top of bind, so it must be assigned before buildIndicators reads the banner list
    // from it.
    private var header: DiscoveryHeader? = null
    // Milliseconds between automatic page advances.
    private val autoScrollDelay = 3000L
    // Side length of each square indicator dot, computed once from the holder's context.
    private val indicatorSize = itemView.context.dpToPx(7f)

    fun bind(item: DiscoveryHeader) {
        header = item
        // Only banners flagged isShowBanner are paged. With none, the pager is hidden, and no
        // adapter, listener or dots are set here.
        val validBanners = item.banner.filter { banner -> banner.isShowBanner }
        itemView.viewPager.setVisible(validBanners.isNotEmpty())
        if (validBanners.isNotEmpty()) {
            val adapter = BannerPagerAdapter(validBanners, listener)
            itemView.viewPager.adapter = adapter
            // Start far from the first page so the looping banner can be swiped both ways
            itemView.viewPager.currentItem = 1000 * validBanners.size
            buildIndicators()
            // A recycled holder is bound again, so old listeners tied to a previous adapter are
            // removed before the new one is added.
            itemView.viewPager.clearOnPageChangeListeners()
            itemView.viewPager.addOnPageChangeListener(PageChangeListener(adapter, this))
        }

        itemView.authorName.text = item.topAuthor.name
        ImageLoader
            .with(itemView)
            .load(item.topAuthor.avatar)
            .placeholder(R.drawable.placeholder_avatar)
            .circleCrop()
            .into(itemView.avatar)
        // Both cards use shared stateless listener objects, so rebinding creates nothing new.
        itemView.authorRankContainer.setOnClickListener(AuthorRankClickListener)

        itemView.storyTitle.text = item.topStory.title
        ImageLoader
            .with(itemView)
            .load(item.topStory.cover)
            .placeholder(R.drawable.placeholder_story_cover)
            .roundedCorners(itemView.context.dpToPx(5f))
            .into(itemView.cover)
        itemView.videoRankContainer.setOnClickListener(VideoRankClickListener)
    }

    // Ends the loop without rescheduling when the adapter reports zero pages.
    private val autoScroll = Runnable {
        val adapter = itemView.viewPager.adapter
        if (adapter != null && adapter.count == 0) {
            return@Runnable
        }

        // Advances one page, for example 3000 to 3001. When the current item is Int.MAX_VALUE - 1
        // it wraps to page 0 instead.
        val nextItem =
            if (itemView.viewPager.currentItem == Int.MAX_VALUE - 1) {
                0
            } else {
                itemView.viewPager.currentItem + 1
            }
        itemView.viewPager.currentItem = nextItem
        // Re-posts itself, so the loop continues until stopAutoScroll removes it.
        startAutoScroll()
    }

    fun startAutoScroll() {
        // Cancels any pending run first, so repeated calls never stack several timers.
        stopAutoScroll()
        val count = (itemView.viewPager.adapter as? BannerPagerAdapter)?.banners?.size ?: 0
        // Counts the adapter's banners, not its pages, so a single banner never auto-scrolls.
        if (count > 1) {
            itemView.viewPager.postDelayed(autoScroll, autoScrollDelay)
        }
    }

    fun stopAutoScroll() {
        itemView.viewPager.removeCallbacks(autoScroll)
    }

    private fun buildIndicators() {
        // Cleared on every bind so dots from a previously bound header do not accumulate.
        itemView.indicatorContainer.removeAllViews()
        header?.let {
            val banners = it.banner.filter { banner -> banner.isShowBanner }
            // Dots are built only for two or more visible banners. This matches the auto-scroll
            // rule, and a single banner gets none.
            if (banners.size > 1) {
                banners.forEach {
                    val indicator = View(itemView.context)
                    indicator.layoutParams = LinearLayout.LayoutParams(indicatorSize, indicatorSize)
                    indicator.setBackgroundResource(R.drawable.selector_discovery_banner_indicator)
                    itemView.indicatorContainer.addView(indicator)
                }
                // Marks the first dot as selected. onPageSelected takes over selection once pages
                // change.
                itemView.indicatorContainer.getChildAt(0).isSelected = true
            }
        }
    }

    private class PageChangeListener(
        private val adapter: BannerPagerAdapter,
        private val holder: BannerViewHolder
    ) : ViewPager.OnPageChangeListener {
        /**
         * Any drag or settle cancels the pending advance, and returning to idle restarts the full
         * delay.
         */
        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                holder.startAutoScroll()
            } else {
                holder.stopAutoScroll()
            }
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        /**
         * Maps the looping page index back to a banner index through the adapter, then selects
         * only that dot. With no dots the loop runs zero times.
         */
        override fun onPageSelected(position: Int) {
            val realPosition = adapter.getRealPosition(position)
            repeat(holder.itemView.indicatorContainer.childCount) {
                holder.itemView.indicatorContainer.getChildAt(it).isSelected =
                    it == realPosition
            }
        }

    }

    // Uses the clicked view's context both to launch the author rank list and to log the entrance
    // click with rank_type author_rank.
    private object AuthorRankClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            RankListFragment
                .newAuthorInstance()
                .launchInHost(v.context)
            AnalyticsManager
                .getOrCreate(v.context)
                .dispatchEvent("click_rank_entrance", listOf("rank_type" to "author_rank"))
        }
    }

    // Same as the author listener but opens the story rank list, logged as video_rank.
    private object VideoRankClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            RankListFragment
                .newStoryInstance()
                .launchInHost(v.context)
            AnalyticsManager
                .getOrCreate(v.context)
                .dispatchEvent("click_rank_entrance", listOf("rank_type" to "video_rank"))
        }
    }

}
