/*
 * The search helpers that search() and fetchAiOverview share: a blocking-safe HTTP GET, page prose
 * extraction, text cleaning, sentence splitting and scoring, and the parsers of Bing's RSS and HTML
 * result pages. Every network helper answers "" on failure, so callers treat a failed source as
 * one with nothing to offer.
 */
package com.galrefen.browser.search

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GalrefenSearch {

    val STOP_WORDS = setOf(
        "a", "an", "the", "is", "are", "was", "were", "be", "what", "who", "whom", "which", "why",
        "how", "when", "where", "does", "do", "did", "of", "in", "on", "for", "to", "and", "or",
        "about", "tell", "me", "explain", "define", "meaning", "can", "you", "please", "with", "its"
    )

    /** "what is the kotlin language" gives "kotlin language"; the query itself when nothing is left. */
    fun extractTopicQuery(query: String): String {
        val words = query.trim().trimEnd('?', '.', '!').split(Regex("\\s+"))
        return words.filter { it.lowercase() !in STOP_WORDS }.joinToString(" ").ifBlank { query.trim() }
    }

    /** The body of a GET, or "" on any failure or a non-2xx answer. */
    suspend fun httpGetText(url: String, headers: Map<String, String>, timeoutMs: Int = 6_000): String =
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                try {
                    if (connection.responseCode !in 200..299) "" else connection.inputStream.bufferedReader().readText()
                } finally {
                    connection.disconnect()
                }
            } catch (_: Exception) {
                ""
            }
        }

    /** The readable paragraph text of an HTML page, "" on failure. */
    suspend fun fetchPageProse(url: String): String {
        val page = httpGetText(url, mapOf("User-Agent" to "Mozilla/5.0", "Accept" to "text/html"), 3_500)
        return Regex("<p\\b[^>]*>(.*?)</p>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            .findAll(page.replace(Regex("<(script|style)[^>]*>.*?</\\1>", RegexOption.DOT_MATCHES_ALL), ""))
            .map { cleanSnippetText(it.groupValues[1]) }
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .take(4_000)
    }

    private val ENTITIES = mapOf(
        "nbsp" to " ", "quot" to "\"", "apos" to "'", "lt" to "<", "gt" to ">", "amp" to "&",
        "hellip" to "\u2026", "ndash" to "\u2013", "mdash" to "\u2014", "lsquo" to "\u2018",
        "rsquo" to "\u2019", "ldquo" to "\u201C", "rdquo" to "\u201D"
    )

    /** Tags stripped, HTML entities decoded in one pass, whitespace collapsed. */
    fun cleanSnippetText(text: String): String = text
        .replace(Regex("<[^>]+>"), "")
        .replace(Regex("&(?:#(\\d{1,7})|#[xX]([0-9a-fA-F]{1,6})|([a-zA-Z]+));")) { m ->
            val (dec, hex, name) = m.destructured
            val code = dec.toIntOrNull() ?: hex.toIntOrNull(16)
            if (code != null && Character.isValidCodePoint(code)) String(Character.toChars(code))
            else ENTITIES[name] ?: m.value
        }
        .replace(Regex("\\s+"), " ")
        .trim()

    /** The URL's host without a leading www., or "" when it has none. */
    fun extractDomain(url: String): String =
        try { URI(url).host.orEmpty().removePrefix("www.") } catch (_: Exception) { "" }

    /**
     * Whole sentences (ending in . ! or ?) of at least 20 characters, cleaned. A sentence ends only
     * where whitespace follows the mark, so "1.9" and "Node.js" stay whole.
     */
    fun splitCompleteSentences(text: String): List<String> =
        cleanSnippetText(text).split(Regex("(?<=[.!?])\\s+"))
            .filter { it.length >= 20 && it.last() in ".!?" }

    /** baseWeight, plus one per query term the sentence holds, plus a little for a medium length. */
    fun scoreSentence(sentence: String, terms: List<String>, baseWeight: Double): Double {
        val lower = sentence.lowercase()
        val hits = terms.count { it in lower }
        val lengthBonus = if (sentence.length in 60..260) 0.5 else 0.0
        return baseWeight + hits + lengthBonus
    }

    private fun tag(block: String, name: String): String =
        Regex("<$name\\b[^>]*>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(block)?.groupValues?.get(1).orEmpty()

    /** Bing RSS <item> entries. */
    fun parseRssItems(rss: String): List<SearchItem> =
        Regex("<item>(.*?)</item>", RegexOption.DOT_MATCHES_ALL).findAll(rss).mapNotNull { match ->
            val block = match.groupValues[1]
            val url = cleanSnippetText(tag(block, "link"))
            if (!url.startsWith("http")) null
            else SearchItem(cleanSnippetText(tag(block, "title")), url, extractDomain(url), cleanSnippetText(tag(block, "description")))
        }.toList()

    /** Bing result blocks: li.b_algo with its h2 link and the caption paragraph. */
    fun parseBingHtmlItems(page: String): List<SearchItem> =
        Regex("<li class=\"b_algo[^\"]*\"[^>]*>(.*?)</li>", RegexOption.DOT_MATCHES_ALL).findAll(page).mapNotNull { match ->
            val block = match.groupValues[1]
            val link = Regex("<h2[^>]*>\\s*<a[^>]*href=\"([^\"]+)\"[^>]*>(.*?)</a>", RegexOption.DOT_MATCHES_ALL).find(block)
                ?: return@mapNotNull null
            val url = cleanSnippetText(link.groupValues[1])
            if (!url.startsWith("http")) null
            else SearchItem(cleanSnippetText(link.groupValues[2]), url, extractDomain(url), cleanSnippetText(tag(block, "p")))
        }.toList()

    /** One item per URL (case, scheme, www. and a trailing slash aside); the first wins. */
    fun deduplicateResults(items: List<SearchItem>): List<SearchItem> = items.distinctBy {
        it.url.lowercase().substringAfter("://").removePrefix("www.").trimEnd('/')
    }
}
