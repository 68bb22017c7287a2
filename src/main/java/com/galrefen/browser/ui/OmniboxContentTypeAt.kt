/*
 * Maps a list index to the content type computed for the item there, which may be null.
 */
package com.galrefen.browser.ui

internal class OmniboxContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
