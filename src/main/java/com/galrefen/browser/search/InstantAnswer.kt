/*
 * Value type pairing a heading and summary text with one source URL.
 */
package com.galrefen.browser.search

data class InstantAnswer(
    val heading: String,
    val summary: String,
    val sourceUrl: String
)
