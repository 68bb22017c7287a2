/*
 * Holds one search's trimmed query, optional instant answer, results and elapsed milliseconds.
 */
package com.galrefen.browser.search

data class GalrefenSearchResponse(
    val query: String,
    val instantAnswer: InstantAnswer?,
    val results: List<SearchItem>,
    val elapsedMs: Long
)
