/*
 * Immutable state of one browser tab; defaults give a non-private home tab with a fresh random id,
 * no progress and no history.
 */
package com.galrefen.browser

import java.util.UUID

data class BrowserTab(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "New Tab",
    val url: String = "galrefen://home",
    val isPrivate: Boolean = false,
    val isLoading: Boolean = false,
    val progress: Int = 0,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val blockedCount: Int = 0,
    val isPlayingMedia: Boolean = false
)
