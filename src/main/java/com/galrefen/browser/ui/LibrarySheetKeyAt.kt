/*
 * Maps a list index to the key function's result for the item at that index.
 */
package com.galrefen.browser.ui

internal class LibrarySheetKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
