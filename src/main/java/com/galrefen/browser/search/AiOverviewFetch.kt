/*
 * Builds a short summary, up to four key points and up to four sources for a search query.
 * DuckDuckGo instant-answer JSON, two Wikipedia API responses and the body text of up to two
 * result pages are fetched in parallel. Each response then becomes scored candidate sentences and
 * source entries. The first block that yields sentences opens the summary, and the rest are ranked
 * by score into key points. One seen-set, passed through addUnique, keeps points from repeating
 * the summary or each other.
 */
package com.galrefen.browser.search

import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/**
 * Returns null for a blank query or when nothing usable comes back.
 */
internal suspend fun fetchAiOverview(
    rawQuery: String,
    results: List<SearchItem>
): AiOverviewResult? {
    val userQuery = rawQuery.trim()
    if (userQuery.isEmpty()) return null

    // The extracted topic, not the raw input, drives every request URL and the scoring terms.
    val query = GalrefenSearch.extractTopicQuery(userQuery)
    val encodedQuery = URLEncoder.encode(query, "UTF-8")
    // "Rust's borrow checker" becomes "rust s borrow checker". The lone "s" is dropped for being
    // under three characters, leaving rust, borrow and checker unless one of them is a stop word.
    val queryTerms = query.lowercase()
        .replace(Regex("[^a-z0-9\\s]"), " ")
        .split(Regex("\\s+"))
        .filter { it.length >= 3 && it !in GalrefenSearch.STOP_WORDS }
    val headers = mapOf(
        "User-Agent" to "GalrefenBrowser/2.2 (https://homepage.example)",
        "Accept" to "application/json"
    )

    // Pages to read in full: skip video and social sites
    val webResults = results
        .filterNot {
            it.domain.contains("youtube.com") ||
                it.domain.contains("instagram.com") ||
                it.domain.contains("reddit.com")
        }
        .take(2)

    // fetchAiOverviewPages fills these inside the coroutine scope below; they are read only after
    // it returns, when every fetch has finished. A failed fetch leaves "".
    val duckRef = Ref.ObjectRef<String>()
    val wikiRef = Ref.ObjectRef<String>()
    val wikiRelatedRef = Ref.ObjectRef<String>()
    val pagesRef = Ref.ObjectRef<List<Pair<SearchItem, String>>>()
    coroutineScope {
        fetchAiOverviewPages(webResults, duckRef, wikiRef, wikiRelatedRef, pagesRef, encodedQuery, headers)
    }
    val duckPayload: String? = duckRef.element
    val wikiPayload: String? = wikiRef.element
    val wikiRelatedPayload: String? = wikiRelatedRef.element
    val sourcePages: List<Pair<SearchItem, String?>> = pagesRef.element

    // --- Build candidate pool ---
    val candidates = mutableListOf<Pair<String, Double>>()
    // The first block whose sentence list is non-empty sets this, so block order decides which
    // source opens the answer.
    var preferredSummary = listOf<String>()
    val sources = mutableListOf<Triple<String, String, String>>()

    // Only one source is kept per domain or URL, and the first one wins; since only four are
    // returned, earlier blocks crowd out later ones.
    fun addSource(title: String, domain: String, url: String) {
        if (sources.none { (_, d, u) -> d == domain || u == url }) {
            sources.add(Triple(title, domain, url))
        }
    }

    // baseWeight ranks the origin of each sentence: Wikipedia summary 7.0, DuckDuckGo abstract
    // 6.0, top related article 5.5, page body 4.5, other related text 3.5, snippets 3.0.
    fun addSentences(sentences: List<String>, baseWeight: Double) {
        for (s in sentences) {
            candidates.add(s to GalrefenSearch.scoreSentence(s, queryTerms, baseWeight))
        }
    }

    // -- DuckDuckGo Abstract --
    if (!duckPayload.isNullOrBlank()) {
        // The catch does not undo sentences or sources added before a parse failure.
        try {
            val source = JSONObject(duckPayload)
            val abstract = source.optString("AbstractText")
                .ifBlank { source.optString("Definition") }
                .ifBlank { source.optString("Answer") }
                .let(GalrefenSearch::cleanSnippetText)
            // An abstract of 30 characters or fewer is ignored, but the related topics below are
            // still read.
            if (abstract.length > 30) {
                val abstractUrl = source.optString("AbstractURL").trim()
                if (abstractUrl.startsWith("http")) {
                    val title = source.optString("Heading", query).ifBlank { query }
                    // When AbstractSource is absent, the URL's domain is used as the label.
                    addSource(title, source.optString("AbstractSource", GalrefenSearch.extractDomain(abstractUrl)), abstractUrl)
                }
                val sentences = GalrefenSearch.splitCompleteSentences(abstract)
                if (preferredSummary.isEmpty()) preferredSummary = sentences.take(3)
                addSentences(sentences, 6.0)
            }
            val related = source.optJSONArray("RelatedTopics")
            if (related != null) {
                // Only the first four entries are read, and non-object entries are skipped.
                for (i in 0 until minOf(4, related.length())) {
                    val item = related.optJSONObject(i) ?: continue
                    val text = item.optString("Text")
                    val itemUrl = item.optString("FirstURL")
                    if (text.isNotBlank() && itemUrl.startsWith("http")) {
                        addSource(query, GalrefenSearch.extractDomain(itemUrl), itemUrl)
                        addSentences(GalrefenSearch.splitCompleteSentences(text + "."), 3.5)
                    }
                }
            }
        } catch (e: Exception) {
            // A malformed payload adds nothing
        }
    }

    // -- Wikipedia Summary --
    if (!wikiPayload.isNullOrBlank()) {
        try {
            val pages = JSONObject(wikiPayload).optJSONObject("query")?.optJSONObject("pages")
            if (pages != null) {
                for (i in pages.keys()) {
                    val page = pages.getJSONObject(i)
                    val extract = page.optString("extract").trim()
                    val url = page.optString("fullurl").trim()
                    // Missing pages, empty extracts and disambiguation pages are skipped; the
                    // break below keeps only the first page that passes.
                    if (page.has("missing") || extract.isEmpty() || extract.contains("may refer to:")) continue
                    if (!url.startsWith("http")) continue
                    addSource(page.optString("title", query), "en.wikipedia.org", url)
                    val sentences = GalrefenSearch.splitCompleteSentences(extract)
                    if (preferredSummary.isEmpty()) preferredSummary = sentences.take(3)
                    addSentences(sentences, 7.0)
                    break
                }
            }
        } catch (e: Exception) {
            // A malformed payload adds nothing
        }
    }

    // -- Wikipedia Related Articles --
    if (!wikiRelatedPayload.isNullOrBlank()) {
        try {
            val pages = JSONObject(wikiRelatedPayload).optJSONObject("query")?.optJSONObject("pages")
            if (pages != null) {
                val ordered = mutableListOf<Triple<Int, String, JSONObject>>()
                for (i in pages.keys()) {
                    val p = pages.getJSONObject(i)
                    // Pages without an index get 99, so they sort after indexed ones.
                    ordered.add(Triple(p.optInt("index", 99), p.optString("title", query), p))
                }
                if (ordered.size > 1) ordered.sortWith(TripleFirstComparator())
                // Only the two lowest-indexed pages are used. Index 1 gets the higher weight and
                // may supply the summary.
                for ((idx, title, page) in ordered.take(2)) {
                    val extract = page.optString("extract").trim()
                    val url = page.optString("fullurl").trim()
                    if (extract.isEmpty() || extract.contains("may refer to:") || !url.startsWith("http")) continue
                    addSource(title, "en.wikipedia.org", url)
                    val sentences = GalrefenSearch.splitCompleteSentences(extract)
                    if (preferredSummary.isEmpty() && idx == 1) preferredSummary = sentences.take(3)
                    addSentences(sentences, if (idx == 1) 5.5 else 3.5)
                }
            }
        } catch (e: Exception) {
            // A malformed payload adds nothing
        }
    }

    // -- Website Body Text --
    sourcePages.forEachIndexed { idx, (page, text) ->
        if (!text.isNullOrBlank()) {
            addSource(page.title, page.domain, page.url)
            val sentences = GalrefenSearch.splitCompleteSentences(text)
            // Only the first page may set the summary, and it contributes two sentences rather
            // than three.
            if (preferredSummary.isEmpty() && idx == 0) preferredSummary = sentences.take(2)
            addSentences(sentences, 4.5)
        }
    }

    // -- Search Snippets --
    results.take(5).forEach { item ->
        addSource(item.title, item.domain, item.url)
        // Each of the first five results becomes a source candidate even when its snippet is
        // blank.
        if (item.snippet.isNotBlank()) {
            addSentences(GalrefenSearch.splitCompleteSentences(item.snippet), 3.0)
        }
    }

    // --- Fallback: no scored candidates ---
    if (candidates.isEmpty()) {
        // This runs only when no block produced a sentence. It scans all results and drops
        // snippets of 30 characters or fewer or ending in an ellipsis; if none remain, it returns
        // null.
        val fallback = results.map { GalrefenSearch.cleanSnippetText(it.snippet) }
            .filter { it.length > 30 && !it.endsWith("...") }
        val summary = fallback.firstOrNull() ?: return null
        return AiOverviewResult(summary, fallback.drop(1).take(3), sources.take(4))
    }

    // --- Build overview from preferred summary ---
    val stitchSeen = HashSet<String>()
    val overviewParts = mutableListOf<String>()
    // Without a preferred summary, candidates are taken in insertion order, not by score.
    val introSentences = (preferredSummary.ifEmpty { candidates.map { it.first } })
    var chars = 0
    for (sentence in introSentences.take(3)) {
        // The first sentence is always taken, however long. For lengths 200, 180 and 100, chars
        // becomes 201, then 382, and the third would reach 482, so the loop stops.
        if (chars > 0 && chars + sentence.length > 420) break
        if (stitchSeen.addUnique(sentence, overviewParts)) chars += sentence.length + 1
    }
    val summary = overviewParts.joinToString(" ").trim()
    if (summary.isEmpty()) return null

    // --- Build key points from scored candidates ---
    val avoidPrefix = Regex(
        "^(?:it['\u2019]s|this|they|these|those|however|additionally|moreover|furthermore)\\b",
        RegexOption.IGNORE_CASE
    )
    // sortedWith is stable, so equal scores keep the order in which the blocks added them.
    val ranked = candidates
        .sortedWith(PairSecondDescendingComparator())
        .map { it.first }

    // Key points share the overview's seen-set so they never repeat it
    val points = mutableListOf<String>()
    for (sentence in ranked) {
        // A key point must be at least 48 characters and must not open with a pronoun or
        // connective, since those lean on an earlier sentence.
        if (sentence.length < 48 || avoidPrefix.containsMatchIn(sentence)) continue
        val key = sentence.lowercase().take(28)
        // A sentence is also dropped when its first 28 lowercased characters appear inside any
        // summary sentence.
        if (overviewParts.any { it.lowercase().contains(key) }) continue
        // The break fires only right after an accepted sentence, so there are never more than four
        // points, and fewer when candidates run out.
        if (stitchSeen.addUnique(sentence, points) && points.size >= 4) break
    }

    return AiOverviewResult(summary, points, sources.take(4))
}

/**
 * Adds item to target and records its key only when both checks pass, and returns whether it did.
 * The key is the first 32 lowercased alphanumerics, so "Kotlin is a language." and "kotlin is a
 * language" collide. The second check rejects an item whose first 28 lowercased characters already
 * occur in an entry of target.
 */
private fun HashSet<String>.addUnique(item: String, target: MutableList<String>): Boolean {
    val key = item.lowercase()
        .replace(Regex("[^a-z0-9]"), "")
        .take(32)
    if (key in this) return false
    val prefix = item.lowercase().take(28)
    if (target.any { it.lowercase().contains(prefix) }) return false
    add(key)
    target += item
    return true
}
