/*
 * A VIEW intent at launch and one delivered later both open in the active tab.
 */
package com.galrefen.browser.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.galrefen.browser.GalrefenApp
import com.galrefen.browser.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric, so the activity, main looper and WebViews are simulated on the JVM
 * without a device.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingLinkTest {
    @Test
    fun viewIntentsOpenInTheActiveTab() {
        // setup() takes the activity through create, start and resume, with the launch intent
        // carrying the first VIEW URI.
        val controller = Robolectric.buildActivity(
            MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"))
        ).setup()
        // Idling the main looper runs work the activity posted, so the tab list reflects the
        // intent before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val app = GalrefenApp.instance
        // single() throws on zero or several tabs, so this also checks that the link produced
        // exactly one tab.
        assertEquals("https://example.org/a", app.tabs.single().url)
        // newIntent delivers a second VIEW intent to the running activity instead of starting a
        // new one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.net/b")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://example.net/b", app.tabs.single().url)
        // The shadow records the last URL given to the active tab's WebView, proving the page was
        // actually loaded.
        assertEquals("https://example.net/b", shadowOf(app.webViews.getValue(app.activeTabId)).lastLoadedUrl)
    }
}
