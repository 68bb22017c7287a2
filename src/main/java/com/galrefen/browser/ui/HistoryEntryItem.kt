/*
 * Draws one browsing-history row as a card in a lazy list. invoke takes an index, looks that entry
 * up in items, and renders a rounded, clickable card with the entry's title above its URL. Tapping
 * the card hands the entry's URL to onOpenUrl.
 */
package com.galrefen.browser.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galrefen.browser.data.HistoryEntry

class HistoryEntryItem(
    private val items: List<HistoryEntry>,
    private val onOpenUrl: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            // The index must lie within the bounds of items; otherwise List.get throws
            // IndexOutOfBoundsException.
            val entry = items[index]
            // The callback is keyed on both onOpenUrl and entry. If it were keyed on onOpenUrl
            // alone, a slot that recomposes with a different entry would keep opening the old URL.
            val onClick = remember(onOpenUrl, entry) { { onOpenUrl(entry.url) } }
    
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF19191F))
                    .clickable(onClick = onClick)
                    .padding(12.dp),
            ) {
                // With maxLines 1 and an ellipsis, a long title or URL never makes a row taller
                // than one title line plus one URL line.
                Text(
                    text = entry.title,
                    color = Color(0xFFECECEF),
                    fontSize = 13.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = entry.url,
                    color = Color(0xFF71717A),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
}
