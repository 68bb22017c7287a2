/*
 * Adapts a per-item key function to an index-based one by looking items up in the list.
 */
package com.galrefen.browser.ui

// Maps a grid index to the key of the item at that index
internal class TabsSheetItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within items, otherwise the list access throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
