/*
 * Same index-to-item lookup as the key and span adapters, here for content type.
 */
package com.galrefen.browser.ui

// Maps a grid index to the content type of the item at that index
internal class TabsSheetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within items, otherwise the list access throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
