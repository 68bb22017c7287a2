/*
 * Runs four HTTP GETs concurrently in the caller's scope and returns their bodies after all of
 * them finish.
 */
package com.galrefen.browser.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Fires the search endpoints in PARALLEL and returns their raw bodies. */
internal suspend fun CoroutineScope.searchAll(
    encoded: String,
    htmlHeaders: Map<String, String>,
    encodedTopic: String,
    apiHeaders: Map<String, String>,
): List<String> {
    // Fire all the endpoints in PARALLEL (cc=IN for India-local results).
    val dHtml = async { GalrefenSearch.httpGetText("https://www.bing.com/search?q=$encoded&cc=IN&setlang=en", htmlHeaders) }
    // Unlike the HTML request, the RSS request also sets mkt=en-IN.
    val dRss = async { GalrefenSearch.httpGetText("https://www.bing.com/search?q=$encoded&format=rss&cc=IN&setlang=en&mkt=en-IN", htmlHeaders) }
    // The JSON APIs take encodedTopic rather than encoded, inserted as is, so it must already be
    // URL-encoded.
    val dWiki = async { GalrefenSearch.httpGetText(
        "https://en.wikipedia.org/w/api.php?action=query&list=search&srsearch=$encodedTopic&format=json&srlimit=4",
        apiHeaders) }
    val dDdg = async { GalrefenSearch.httpGetText(
        "https://api.duckduckgo.com/?q=$encodedTopic&format=json&no_html=1&skip_disambig=1", apiHeaders) }
    // The fixed await order keeps results positional: 0 HTML, 1 RSS, 2 Wikipedia, 3 DuckDuckGo.
    return listOf(dHtml.await(), dRss.await(), dWiki.await(), dDdg.await())
}
