/*
 * Callbacks from the discovery screen: a story or category tap, where story is null for a category
 * tap, and a banner tap.
 */
package com.veltadex.juvenile.ui.discovery

import com.veltadex.juvenile.ui.author2.AuthorActionListener
import com.veltadex.juvenile.ui.model.DiscoveryEvent
import com.veltadex.juvenile.ui.model.Story

interface DiscoveryListener : AuthorActionListener {
    fun onStoryClick(discoveryId: Int, story: Story?)
    fun onBannerClick(banner: DiscoveryEvent)
}
