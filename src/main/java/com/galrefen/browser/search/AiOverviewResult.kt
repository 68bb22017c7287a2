/*
 * Value type holding a summary, point strings and source entries as string triples.
 */
package com.galrefen.browser.search

data class AiOverviewResult(
    val summary: String,
    val points: List<String>,
    val sources: List<Triple<String, String, String>>
)
