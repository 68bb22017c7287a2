/*
 * Value type holding the title, URL, domain and snippet text of one item.
 */
package com.galrefen.browser.search

data class SearchItem(
    val title: String,
    val url: String,
    val domain: String,
    val snippet: String
)
