/*
 * Adapts a span function that takes an item to the index-based form a lazy grid takes, so spans
 * can be chosen per item.
 */
package com.galrefen.browser.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that index
internal class TabsSheetItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span scope is forwarded unchanged, and index must be a valid index into items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
