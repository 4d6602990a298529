package com.veltadex.juvenile.ui.model

/**
 * An event (banner, poster, pop-up, player entry) as the discovery and event screens see it.
 */
typealias DiscoveryEvent = Event
