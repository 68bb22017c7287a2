/*
 * Starts the DuckDuckGo instant-answer request, two Wikipedia API queries and one prose fetch per
 * candidate page concurrently in the caller's coroutine scope. It then waits for each one and
 * stores the results in the caller's Ref holders. Nothing is returned, so the caller reads the
 * holders after this function completes.
 */
package com.galrefen.browser.search

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.fetchAiOverviewPages(
    pageCandidates: List<SearchItem>,
    ddgJson: Ref.ObjectRef<String>,
    wikiTitleJson: Ref.ObjectRef<String>,
    wikiGenJson: Ref.ObjectRef<String>,
    pageTexts: Ref.ObjectRef<List<Pair<SearchItem, String>>>,
    encodedTopic: String,
    apiHeaders: Map<String, String>,
) {
    // Sources fetched in parallel: DDG instant answer, two Wikipedia modes,
    // plus the candidate pages.
    val ddgRequest = async {
        GalrefenSearch.httpGetText(
            url = "https://api.duckduckgo.com/?q=$encodedTopic&format=json&no_html=1&skip_disambig=1",
            headers = apiHeaders,
            timeoutMs = 2_800,
        )
    }
    // encodedTopic is interpolated as-is, so it must already be URL-encoded; redirects=1 makes a
    // redirect title resolve to its target page.
    val wikiTitleRequest = async {
        GalrefenSearch.httpGetText(
            url = "https://en.wikipedia.org/w/api.php?" +
                "action=query&titles=$encodedTopic&redirects=1&prop=extracts|info" +
                // Plain-text extracts without exintro: 5 sentences for the
                // title hit, 6 for the general search fallback.
                "&exsentences=5&explaintext=1&inprop=url&format=json",
            headers = apiHeaders,
            timeoutMs = 2_800,
        )
    }
    val wikiGenRequest = async {
        GalrefenSearch.httpGetText(
            url = "https://en.wikipedia.org/w/api.php?" +
                "action=query&generator=search&gsrsearch=$encodedTopic&gsrlimit=2" +
                "&prop=extracts|info&exsentences=6&explaintext=1&inprop=url&format=json",
            headers = apiHeaders,
            timeoutMs = 2_800,
        )
    }
    // map keeps the candidate order, so pageTexts lines up with pageCandidates whatever order the
    // fetches finish in.
    val pageRequests =
        pageCandidates.map { item ->
            async { item to GalrefenSearch.fetchPageProse(item.url) }
        }
    // Every request is launched before the first await, so the total wait tracks the slowest
    // request rather than the sum of all of them.
    ddgJson.element = ddgRequest.await()
    wikiTitleJson.element = wikiTitleRequest.await()
    wikiGenJson.element = wikiGenRequest.await()
    pageTexts.element = pageRequests.map { it.await() }
}
