/*
 * One test a job of the browser screen, run from MainActivity as the app starts it, with the web
 * endpoints answered by the stubs/ stand-in. The WebView loads nothing under Robolectric, so its
 * clients are called as the WebView would call them.
 */
package com.galrefen.browser.ui

import android.Manifest
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.galrefen.browser.GalrefenApp
import com.galrefen.browser.MainActivity
import com.galrefen.browser.data.BrowserStore
import com.galrefen.browser.data.DownloadRecord
import com.galrefen.browser.media.GalrefenMediaService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = GalrefenApp.instance
    private val tab get() = app.tabs.first { it.id == app.activeTabId }
    private val view get() = app.webViews.getValue(app.activeTabId)
    private val client get() = shadowOf(view).webViewClient

    private fun omnibox() = rule.onNode(hasSetTextAction())
    private fun go(text: String) {
        omnibox().performTextInput(text)
        omnibox().performImeAction()
        rule.waitForIdle()
    }
    private fun click(text: String, substring: Boolean = false) {
        rule.onNodeWithText(text, substring).performClick()
        rule.waitForIdle()
    }
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    /** Drops what launch started (the notification permission request). */
    private fun drainStartedActivities() {
        while (shadowOf(app).nextStartedActivity != null) continue
    }
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchShowsTheHomeTabAndAsksForNotifications() {
        rule.onNodeWithText("Galrefen").assertExists()
        assertEquals("galrefen://home", tab.url)
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.single())
    }

    @Test
    fun typedAddressLoadsCleanedAndKeepsTabStateAndHistory() {
        go("example.com/page?utm_source=mail&id=7")
        assertEquals("https://example.com/page?id=7", tab.url)
        assertEquals("https://example.com/page?id=7", shadowOf(view).lastLoadedUrl)
        client.onPageFinished(view, "https://example.com/page?id=7")
        assertFalse(tab.isLoading)
        assertEquals("https://example.com/page?id=7", app.store.history().first().url)

        click("Tabs 1")
        click("Private tab")
        go("private.example.org")
        client.onPageFinished(view, "https://private.example.org/")
        assertEquals(listOf("https://example.com/page?id=7"), app.store.history().map { it.url })
    }

    @Test
    fun typedWordsShowResultsWithInstantAnswerAndOverview() {
        go("kotlin language")
        assertTrue(tab.url.startsWith("galrefen://search?q="))
        waitFor("AI overview")
        waitFor("statically typed")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Kotlin language overview"))
        click("Kotlin language overview")
        assertEquals("https://langs.devnotes.test/kotlin/overview", tab.url)
    }

    @Test
    fun suggestionsComeFromHistoryAndShortcutsAndOpen() {
        app.store.addHistory("Rust basics", "https://langs.devnotes.test/rust/basics")
        app.store.addShortcut("Rusty", "https://rusty.example")
        omnibox().performTextInput("rust")
        rule.onNodeWithText("Shortcut \u00b7 https://rusty.example").assertExists()
        click("Rust basics")
        assertEquals("https://langs.devnotes.test/rust/basics", tab.url)
    }

    @Test
    fun tabsSheetOpensSelectsAndClosesTabs() {
        go("example.com")
        val first = app.activeTabId
        click("Tabs 1")
        click("New tab")
        click("Tabs 2")
        rule.onNodeWithText("Home").assertExists()
        click("Private tab")
        assertTrue(tab.isPrivate)
        click("Tabs 3")
        click("example.com")
        assertEquals(first, app.activeTabId)
        click("Tabs 3")
        rule.onAllNodes(hasText("\u00d7"))[0].performClick()
        rule.waitForIdle()
        assertFalse(first in app.webViews)
        repeat(2) { rule.onAllNodes(hasText("\u00d7"))[0].performClick(); rule.waitForIdle() }
        assertEquals(1, app.tabs.size)
        assertEquals("galrefen://home", tab.url)
        assertFalse(tab.isPrivate)
    }

    @Test
    fun shieldBlocksCountsOnceAndFollowsItsToggle() {
        go("news.example.com")
        client.onPageStarted(view, "https://news.example.com/", null)
        val response = client.shouldInterceptRequest(view, request("https://securepubads.g.doubleclick.net/gampad/ads?a=1"))
        assertEquals(204, response!!.statusCode)
        client.shouldInterceptRequest(view, request("https://securepubads.g.doubleclick.net/gampad/ads?a=2"))
        assertNull(client.shouldInterceptRequest(view, request("https://news.example.com/style.css")))
        rule.waitForIdle()
        assertEquals(1, tab.blockedCount)

        click("Shield 1")
        click("Block ads and trackers")
        assertNull(client.shouldInterceptRequest(view, request("https://securepubads.g.doubleclick.net/gampad/ads?a=3")))
    }

    @Test
    fun playingPageGivesTheMediaNotificationOnlyWithBackgroundMedia() {
        go("music.example.com")
        client.onPageFinished(view, "https://music.example.com/")
        assertTrue(shadowOf(view).lastEvaluatedJavascript.startsWith("window.__galrefenBackgroundMedia = true;"))
        val bridge = shadowOf(view).getJavascriptInterface("__galrefenMediaBridge") as GalrefenMediaBridge
        bridge.onMediaState(true, "Song", "music.example.com")
        rule.waitForIdle()
        assertTrue(tab.isPlayingMedia)
        val started = shadowOf(app).nextStartedService
        assertEquals("com.galrefen.browser.MEDIA_PLAY", started.action)
        val service = Robolectric.buildService(GalrefenMediaService::class.java, started).create().startCommand(0, 1)
        val manager = app.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Song", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("music.example.com", shown.extras.getString(Notification.EXTRA_TEXT))

        val stop = shadowOf(shown.actions.last().actionIntent).savedIntent
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        app.store.backgroundMedia = false
        bridge.onMediaState(true, "Song", "music.example.com")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun libraryOpensHistoryAndDownloadsAndClearDataEmptiesIt() {
        app.store.addHistory("Coffee basics", "https://www.brewjournal.test/coffee/basics")
        app.store.addDownload(DownloadRecord("beans.pdf", "https://www.brewjournal.test/beans.pdf"))
        click("\u22ee")
        click("Library")
        click("Coffee basics")
        assertEquals("https://www.brewjournal.test/coffee/basics", tab.url)
        click("\u22ee")
        click("Library")
        drainStartedActivities()
        click("beans.pdf")
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).nextStartedActivity.action)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("\u22ee")
        click("Settings")
        click("Clear data")
        assertTrue(app.store.history().isEmpty() && app.store.downloads().isEmpty())
    }

    @Test
    fun downloadIsEnqueuedAndStored() {
        go("files.example.com")
        shadowOf(view).downloadListener.onDownloadStart(
            "https://files.example.com/report.pdf", "UA", "attachment; filename=report.pdf", "application/pdf", 10
        )
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        assertEquals(DownloadRecord("report.pdf", "https://files.example.com/report.pdf"), app.store.downloads().single())
    }

    @Test
    fun addShortcutDialogAddsOnlyFilledShortcuts() {
        click("Add shortcut")
        rule.onNodeWithText("Name").performTextInput("Reddit")
        click("Add")
        assertTrue(app.store.shortcuts().isEmpty())
        click("Add shortcut")
        rule.onNodeWithText("Name").performTextInput("Reddit")
        rule.onNodeWithText("URL (e.g. reddit.com)").performTextInput("reddit.com")
        click("Add")
        assertEquals(listOf("Reddit" to "https://reddit.com"), app.store.shortcuts())
        click("Reddit")
        assertEquals("https://reddit.com", tab.url)
    }

    @Test
    fun settingsTogglesPersistAcrossARestart() {
        click("\u22ee")
        click("Settings")
        click("Background media")
        click("Spotify ad shield")
        val reopened = BrowserStore(app)
        assertFalse(reopened.backgroundMedia)
        assertFalse(reopened.spotifyAdShield)
        assertTrue(reopened.shieldEnabled)
    }

    @Test
    fun updateInstallsOnlyAVerifiedApk() {
        drainStartedActivities()
        click("\u22ee")
        click("Updates")
        click("Check")
        waitFor("Error:")
        val field = rule.onNodeWithText("Site version.json URL")
        field.performTextReplacement("https://updates.galrefen.test/galrefen-bad.json")
        click("Check")
        waitFor("is available")
        click("Install")
        waitFor("Error: ")
        assertNull(shadowOf(app).nextStartedActivity)

        field.performTextReplacement("https://updates.galrefen.test/version.json")
        click("Check")
        waitFor("is available")
        click("Install")
        rule.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("https://updates.galrefen.test/version.json", app.store.updateUrl)
    }
}
