package com.veltadex.juvenile.ui.model

/**
 * The event behind a story's entrance image in the player.
 */
typealias StorySourceEvent = Event
