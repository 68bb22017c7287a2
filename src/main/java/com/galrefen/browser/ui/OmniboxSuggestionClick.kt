/*
 * A function object that, when called, passes its stored url to onSelectUrl.
 */
package com.galrefen.browser.ui

internal class OmniboxSuggestionClick(
    private val onSelectUrl: (String) -> Unit,
    private val url: String,
) : () -> Unit {
    override fun invoke() = onSelectUrl(url)
}
