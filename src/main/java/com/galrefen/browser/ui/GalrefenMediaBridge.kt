/*
 * Exposes a single JavaScript-callable method that reports a tab's media playback state to native
 * code. Each report first updates the local playing flag through the callback, then forwards
 * title, artist or host, and the background setting to the app-wide instance.
 */
package com.galrefen.browser.ui

import android.webkit.JavascriptInterface
import com.galrefen.browser.GalrefenApp

/** JS → native media state. */
internal class GalrefenMediaBridge(
    private val tabId: String,
    private val getBackgroundEnabled: () -> Boolean,
    private val onPlayingChanged: (Boolean) -> Unit,
) {
    @JavascriptInterface
    fun onMediaState(playing: Boolean, title: String, artistOrHost: String) {
        onPlayingChanged(playing)
        // getBackgroundEnabled is invoked on every report, so the value passed always reflects the
        // setting at call time, not at construction.
        GalrefenApp.instance.dispatchMediaState(tabId, playing, title, artistOrHost, getBackgroundEnabled())
    }
}
