/*
 * Draws one download row as a card in a lazy list. invoke takes an index, looks that record up in
 * items, and renders a rounded, clickable card with the record's filename above its source URL.
 * The click callback never reads the record, so tapping any row calls onOpenDownloadsFolder in the
 * same way.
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

import com.galrefen.browser.data.DownloadRecord

class DownloadRecordItem(
    private val items: List<DownloadRecord>,
    private val onOpenDownloadsFolder: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            // The index must lie within the bounds of items; otherwise List.get throws
            // IndexOutOfBoundsException.
            val record = items[index]
            // The callback is keyed only on onOpenDownloadsFolder because the lambda never reads
            // the record. It is rebuilt only when that callback changes.
            val onClick = remember(onOpenDownloadsFolder) { { onOpenDownloadsFolder() } }
    
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF19191F))
                    .clickable(onClick = onClick)
                    .padding(12.dp),
            ) {
                // With maxLines 1 and an ellipsis, long filenames and URLs stay on one line each,
                // so every row keeps the same height.
                Text(
                    text = record.filename,
                    color = Color(0xFFECECEF),
                    fontSize = 13.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = record.url,
                    color = Color(0xFF71717A),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
}
