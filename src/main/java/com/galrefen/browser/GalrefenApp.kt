/*
 * Holds process-wide browser state: the tab list and active tab id as Compose state, WebViews
 * keyed by tab id, and media playback fields. onCreate publishes the instance and builds the
 * store, so both throw if read before it runs. dispatchMediaState records page media state and
 * sends play or pause intents to GalrefenMediaService. toggleMediaFromService works the other way,
 * running script in a WebView, and stopMediaService clears the flag and stops the service.
 */
package com.galrefen.browser

import android.app.Application
import android.content.Intent
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galrefen.browser.data.BrowserStore
import com.galrefen.browser.media.GalrefenMediaService

class GalrefenApp : Application() {
    lateinit var store: BrowserStore
        private set
    /**
     * Starts with one tab so tabs.first() on the next line cannot fail.
     */
    var tabs by mutableStateOf(listOf(BrowserTab(url = "galrefen://home")))
    var activeTabId by mutableStateOf(tabs.first().id)
    /**
     * A plain map, so adding or removing views triggers no recomposition.
     */
    val webViews = mutableMapOf<String, WebView>()

    /* media playback state */
    var mediaTitle = "Galrefen Media"
    var mediaHost = "Galrefen"
    var mediaPlaying = false
    var activeMediaTabId: String? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        store = BrowserStore(this)
    }

    /** Updates the media state and starts or updates the media service. */
    fun dispatchMediaState(tabId: String, playing: Boolean, title: String, host: String, backgroundEnabled: Boolean) {
        // When background playback is off, nothing is recorded, and the service is stopped only if
        // it was marked as playing.
        if (!backgroundEnabled) {
            if (mediaPlaying) stopMediaService()
            return
        }
        activeMediaTabId = tabId
        mediaPlaying = playing
        mediaTitle = title.ifBlank { "Playing in Galrefen" }
        mediaHost = host.ifBlank { "Galrefen Browser" }

        val intent = Intent(this, GalrefenMediaService::class.java).apply {
            action = if (playing) "com.galrefen.browser.MEDIA_PLAY" else "com.galrefen.browser.MEDIA_PAUSE"
            putExtra("title", mediaTitle)
            putExtra("host", mediaHost)
            putExtra("playing", playing)
        }
        // Play uses startForegroundService, so the service must then promote itself to the
        // foreground; pause uses plain startService.
        if (playing) startForegroundService(intent) else startService(intent)
    }

    /** Plays or pauses media by injecting JS into the active media tab's WebView. */
    fun toggleMediaFromService(play: Boolean) {
        // Falls back to the first WebView when no media tab is recorded or its view is gone; with
        // an empty map no script runs.
        val webView = activeMediaTabId?.let { webViews[it] } ?: webViews.values.firstOrNull()
        // evaluateJavascript must run on the view's UI thread, hence post.
        webView?.post {
            // Pause stops every video and audio element, while play resumes only the first match;
            // errors from both are swallowed.
            val js = if (play)
                """(function(){ window.__galrefenManualPause = false; var m = document.querySelector('video,audio'); if(m) m.play().catch(function(){}); })();"""
            else
                """(function(){ window.__galrefenManualPause = true; document.querySelectorAll('video,audio').forEach(function(m){ try{ m.pause(); }catch(_){} }); })();"""
            webView.evaluateJavascript(js, null)
        }
        // Set at once, before the posted script runs and even when no WebView was found.
        mediaPlaying = play
    }

    fun stopMediaService() {
        mediaPlaying = false
        stopService(Intent(this, GalrefenMediaService::class.java))
    }

    companion object {
        lateinit var instance: GalrefenApp
            private set
    }
}
