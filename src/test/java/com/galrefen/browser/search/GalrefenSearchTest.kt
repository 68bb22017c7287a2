/*
 * The search's merge rules, against the stubs/ stand-in: where results and the instant
 * answer come from, and what a blank query gives.
 */
package com.galrefen.browser.search

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GalrefenSearchTest {
    private fun search(query: String) = runBlocking { GalrefenSearch.search(query) }

    @Test
    fun blankQueryGivesAnEmptyResponseAndNoOverview() {
        assertEquals(GalrefenSearchResponse("", null, emptyList(), 0), search("   "))
        assertNull(runBlocking { fetchAiOverview("   ", emptyList()) })
    }

    @Test
    fun resultsAreMergedOnceAndToppedUpFromWikipediaBelowThree() {
        // Each page comes in both the RSS and the HTML answer.
        assertEquals(
            listOf(
                "https://science.greenleaf.test/insects/honey-bees",
                "https://www.brewjournal.test/coffee/basics",
                "https://science.greenleaf.test/biology/photosynthesis"
            ),
            search("coffee plants").results.map { it.url }
        )
        assertEquals(
            listOf("https://www.brewjournal.test/tea/oolong", "https://en.wikipedia.org/wiki/Oolong"),
            search("oolong").results.map { it.url }
        )
    }

    @Test
    fun instantAnswerComesFromDuckDuckGoElseFromTheFirstWikipediaHit() {
        val fromDuck = search("coffee plants").instantAnswer!!
        assertEquals("Honey bee", fromDuck.heading)
        assertTrue(fromDuck.summary.startsWith("A honey bee colony has one queen"))
        // The stand-in's abstract for Oolong is one short sentence.
        assertEquals(
            InstantAnswer("Oolong", "Oolong leaves are partly oxidised and then rolled and dried.", "https://en.wikipedia.org/wiki/Oolong"),
            search("oolong").instantAnswer
        )
    }
}
