/*
 * The shield's rules: which requests are blocked and in what form, the URL cleaner
 * and the per-request count key.
 */
package com.galrefen.browser.shield

import com.galrefen.browser.shield.GalrefenShield.BlockAction.ALLOW
import com.galrefen.browser.shield.GalrefenShield.BlockAction.BLOCK_EMPTY
import com.galrefen.browser.shield.GalrefenShield.BlockAction.BLOCK_JSON
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalrefenShieldTest {
    private fun evaluate(url: String, page: String, shield: Boolean = true, youtube: Boolean = true, spotify: Boolean = true) =
        GalrefenShield.evaluateRequest(url, page, shield, youtube, spotify)

    @Test
    fun listedHostsAndTheirSubdomainsAreBlockedOnlyWithTheShieldOn() {
        assertEquals(BLOCK_EMPTY, evaluate("https://a.b.doubleclick.net/x", "news.example.com"))
        assertEquals(BLOCK_EMPTY, evaluate("https://www.google-analytics.com/collect", "news.example.com"))
        assertEquals(BLOCK_JSON, evaluate("https://a.b.doubleclick.net/x", "open.spotify.com"))
        assertEquals(ALLOW, evaluate("https://a.b.doubleclick.net/x", "news.example.com", shield = false))
    }

    @Test
    fun youTubeAndSpotifyAdPathsFollowTheirToggles() {
        assertEquals(BLOCK_JSON, evaluate("https://www.youtube.com/api/stats/ads?ver=2", "www.youtube.com"))
        assertEquals(BLOCK_EMPTY, evaluate("https://www.youtube.com/pagead/conversion", "www.youtube.com"))
        assertEquals(ALLOW, evaluate("https://www.youtube.com/api/stats/ads?ver=2", "www.youtube.com", youtube = false))
        assertEquals(BLOCK_JSON, evaluate("https://spclient.wg.spotify.com/ads/v2/config", "open.spotify.com"))
        assertEquals(ALLOW, evaluate("https://spclient.wg.spotify.com/ads/v2/config", "open.spotify.com", spotify = false))
    }

    @Test
    fun genericAdPatternBlocksOnlyOtherSitesHosts() {
        assertEquals(BLOCK_EMPTY, evaluate("https://cdn.thirdparty.net/js/prebid.js", "www.example.com"))
        assertEquals(ALLOW, evaluate("https://static.example.com/js/prebid.js", "www.example.com"))
    }

    @Test
    fun urlCleanerAndCountKeyKeepWhatMatters() {
        assertEquals(
            "https://example.com/p?id=7&q=a#top",
            GalrefenShield.stripTrackingParameters("https://example.com/p?id=7&utm_source=mail&q=a&fbclid=x#top")
        )
        assertEquals(
            "mailto:a@example.com?subject=Hi&utm_source=x",
            GalrefenShield.stripTrackingParameters("mailto:a@example.com?subject=Hi&utm_source=x")
        )
        assertEquals(
            GalrefenShield.buildDedupKey("https://Ads.example.com/slot?a=1"),
            GalrefenShield.buildDedupKey("https://ads.example.com/slot?a=2")
        )
    }

    @Test
    fun blockedResponsesAreEmpty204OrJson200() {
        val plain = GalrefenShield.emptyBlockedResponse()
        assertEquals(204, plain.statusCode)
        assertEquals(-1, plain.data.read())
        val json = GalrefenShield.emptyBlockedResponse(asJson = true)
        assertEquals(200, json.statusCode)
        assertEquals("application/json", json.mimeType)
        assertEquals("{}", json.data.reader().readText())
    }
}
