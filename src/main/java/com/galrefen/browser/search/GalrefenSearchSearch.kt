/*
 * Runs one web search by fetching Bing HTML and RSS pages, the Wikipedia search API and the
 * DuckDuckGo Instant Answer API at the same time, then merging them into a single response. Bing
 * pages give the main result list. DuckDuckGo supplies the instant answer and, when Bing yields
 * nothing, related-topic results. Wikipedia then fills the instant answer if it is still empty and
 * tops up the results when there are fewer than three. Each JSON stage runs inside runCatching, so
 * a malformed payload skips that stage instead of failing the search.
 */
package com.galrefen.browser.search

import java.net.URLEncoder
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

internal suspend fun GalrefenSearch.search(rawQuery: String): GalrefenSearchResponse {
    val query = rawQuery.trim()
    val startedAt = System.currentTimeMillis()
    // A blank query returns at once with no network calls and an elapsed time of zero.
    if (query.isEmpty()) return GalrefenSearchResponse("", null, emptyList(), 0)

    val encodedQuery = URLEncoder.encode(query, "UTF-8")
    // Bing gets the full query, while Wikipedia and DuckDuckGo get the topic form extracted from
    // it.
    val cleanQuery = GalrefenSearch.extractTopicQuery(query)
    val encodedCleanQuery = URLEncoder.encode(cleanQuery, "UTF-8")

    val browserHeaders = mapOf(
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
        "Accept-Language" to "en-US,en;q=0.9",
        "Cookie" to "SRCHHPGUSR=SRCHLANG=en"
    )
    val jsonHeaders = mapOf(
        "User-Agent" to "GalrefenBrowser/2.2 (https://browser-home.example)",
        "Accept" to "application/json"
    )

    // All four fetches start before any is awaited. A blank body is treated below as a source
    // with nothing to offer.
    val (bingHtml, bingRss, wiki, ddg) = coroutineScope {
        searchAll(encodedQuery, browserHeaders, encodedCleanQuery, jsonHeaders)
    }

    // ── Parse search results (Bing RSS, then Bing HTML) ─────────────────────
    val searchItems = mutableListOf<SearchItem>()
    // RSS items are added before HTML items, so they come first in the list handed to
    // deduplication.
    if (!bingRss.isNullOrBlank()) searchItems.addAll(GalrefenSearch.parseRssItems(bingRss))
    if (!bingHtml.isNullOrBlank()) searchItems.addAll(GalrefenSearch.parseBingHtmlItems(bingHtml))
    var results = GalrefenSearch.deduplicateResults(searchItems)

    // ── Instant Answer (only with a long enough abstract and an http link) ──
    var instantAnswer: InstantAnswer? = null
    if (!ddg.isNullOrBlank()) {
        // A parse failure here leaves the instant answer and the results as they were.
        runCatching {
            val root = JSONObject(ddg)
            val abstract = GalrefenSearch.cleanSnippetText(root.optString("AbstractText"))
            val abstractUrl = root.optString("AbstractURL").trim()
            instantAnswer = if (abstract.length > 30 && abstractUrl.startsWith("http")) {
                // The ifBlank covers a Heading key that is present but empty, which the optString
                // default alone would not replace.
                InstantAnswer(root.optString("Heading", cleanQuery).ifBlank { cleanQuery }, abstract, abstractUrl)
            } else null
            // Use DDG related topics as results if there are no other results
            if (results.isEmpty()) {
                val related = root.optJSONArray("RelatedTopics")
                val topicItems = mutableListOf<SearchItem>()
                if (related != null) {
                    for (i in 0 until related.length()) {
                        val t = related.optJSONObject(i) ?: continue
                        val url = t.optString("FirstURL")
                        val text = GalrefenSearch.cleanSnippetText(t.optString("Text"))
                        if (url.startsWith("http") && text.isNotBlank()) {
                            // The title is the text before " - ", capped at 80 characters, so
                            // "Kotlin - A language" gives "Kotlin".
                            topicItems.add(SearchItem(text.substringBefore(" - ").take(80), url, GalrefenSearch.extractDomain(url), text))
                        }
                    }
                }
                // The results are replaced only when at least one usable topic was found.
                if (topicItems.isNotEmpty()) results = GalrefenSearch.deduplicateResults(topicItems)
            }
        }
    }

    // ── Wikipedia as instant answer and results fallback ────────────────────
    if (!wiki.isNullOrBlank()) {
        runCatching {
            val wikiSearch = JSONObject(wiki)
                .optJSONObject("query")
                ?.optJSONArray("search") ?: return@runCatching
            if (wikiSearch.length() <= 0) return@runCatching
            // Wikipedia fills the instant answer only when DuckDuckGo did not.
            if (instantAnswer == null) {
                val first = wikiSearch.getJSONObject(0)
                val title = first.optString("title")
                val snippet = GalrefenSearch.cleanSnippetText(first.optString("snippet"))
                // Spaces become underscores before encoding, so "New York" becomes
                // ".../wiki/New_York".
                val url = "https://en.wikipedia.org/wiki/${URLEncoder.encode(title.replace(" ", "_"), "UTF-8")}"
                if (snippet.length > 24) instantAnswer = InstantAnswer(title, "$snippet.", url)
            }
            // Wikipedia entries are appended after the existing results, so Bing or topic items
            // keep their earlier positions.
            if (results.size < 3) {
                val wikiItems = mutableListOf<SearchItem>()
                for (i in 0 until wikiSearch.length()) {
                    // getJSONObject throws on a non-object entry, and the outer runCatching then
                    // discards every Wikipedia item.
                    val item = wikiSearch.getJSONObject(i)
                    val title = item.optString("title")
                    val snippet = GalrefenSearch.cleanSnippetText(item.optString("snippet"))
                    val url = "https://en.wikipedia.org/wiki/${URLEncoder.encode(title.replace(" ", "_"), "UTF-8")}"
                    wikiItems.add(SearchItem("$title - Wikipedia", url, "en.wikipedia.org", snippet))
                }
                runCatching { results = GalrefenSearch.deduplicateResults(results + wikiItems) }
            }
        }
    }

    // The results are capped at 15, and the elapsed time covers the fetches and all parsing.
    return GalrefenSearchResponse(query, instantAnswer, results.take(15), System.currentTimeMillis() - startedAt)
}
