/*
 * Draws one suggestion entry as a rounded, bordered card with a title line over a source and
 * address line, and tapping it reports the entry's address. The instance holds the whole list and
 * the callback, and invoking it with an index draws that entry, which fits lazy-list item content.
 */
package com.galrefen.browser.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class OmniboxSuggestionItem(
    private val items: List<Triple<String, String, String>>,
    private val onSelectUrl: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Triples are read as source, title and address, and the index must be within items or the
        // lookup throws.
        val (source, title, url) = items[index]
        // Clip comes before background so the fill follows the rounded corners, and clickable
        // comes before padding so the padded area is tappable too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF141418))
                .border(1.dp, Color(0xFF202026), RoundedCornerShape(8.dp))
                .clickable(onClick = OmniboxSuggestionClick(onSelectUrl, url))
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            Text(
                text = title,
                color = Color(0xFFECECEF),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Joins the source and the address with a middle dot, cut to one line with an
            // ellipsis.
            Text(
                text = "$source \u00b7 $url",
                color = Color(0xFF71717A),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
