/*
 * Holds fixed composable lambdas that each draw static text or an icon and take no arguments, so
 * the same instance is reused wherever one is passed as slot content. Entries typed RowScope.() ->
 * Unit fit row content slots such as button bodies. The plain () -> Unit entries fit slots with no
 * receiver, such as titles, labels and icons. No entry reads state, so each one renders the same
 * every time.
 */
package com.galrefen.browser.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared button, label and title content used by the browser screen.
object BrowserScreenSlots {
    /**
     * The 6.dp spacer keeps the 16.dp PlusIcon apart from the label in the row. This is the only
     * entry that combines an icon with text.
     */
    internal val newTabButtonContent: @Composable RowScope.() -> Unit = {
        PlusIcon(size = 16.dp)
        Spacer(modifier = Modifier.width(6.dp))
        Text("New tab", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color.White)
    }
    internal val privateTabButtonContent: @Composable RowScope.() -> Unit = {
        Text("Private tab", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color(0xFFECECEF))
    }
    internal val allSettingsButtonContent: @Composable RowScope.() -> Unit = {
        Text("All settings", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color(0xFFECECEF))
    }
    internal val clearDataButtonContent: @Composable RowScope.() -> Unit = {
        Text("Clear data", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color(0xFFECECEF))
    }
    internal val downloadsIcon: @Composable () -> Unit = {
        DownloadBadgeIcon(tint = Color(0xFFECECEF), size = 18.dp)
    }
    /**
     * Compose accepts a fractional size, so 11.5.sp is used as it stands.
     */
    internal val downloadsLabel: @Composable () -> Unit = {
        Text("Downloads", fontSize = 11.5.sp)
    }
    /**
     * Add and Cancel set only a color, so their size and weight come from the surrounding text
     * style.
     */
    internal val addButtonContent: @Composable RowScope.() -> Unit = {
        Text("Add", color = Color(0xFF9580D6))
    }
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color(0xFFA1A1AA))
    }
    internal val addShortcutTitle: @Composable () -> Unit = {
        Text("Add shortcut", fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
    internal val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }
    internal val urlLabel: @Composable () -> Unit = {
        Text("URL (e.g. reddit.com)")
    }
    /**
     * This label is static, and nothing here tracks install progress.
     */
    internal val installingButtonContent: @Composable RowScope.() -> Unit = {
        Text("Installing...", color = Color(0xFF71717A))
    }
    internal val checkButtonContent: @Composable RowScope.() -> Unit = {
        Text("Check", color = Color(0xFF9580D6))
    }
    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Close", color = Color(0xFFA1A1AA))
    }
    internal val updatesTitle: @Composable () -> Unit = {
        Text("Galrefen Updates", fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
    /**
     * This is label text only, and this entry neither reads nor checks a URL.
     */
    internal val versionUrlLabel: @Composable () -> Unit = {
        Text("Site version.json URL")
    }
}
