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
object `ComposableSingletons$GalrefenBrowserScreenKt` {
    /**
     * The 6.dp spacer keeps the 16.dp PlusIcon apart from the label in the row. This is the only
     * entry that combines an icon with text.
     */
    internal val `lambda$_1891378951`: @Composable RowScope.() -> Unit = {
        PlusIcon(size = 16.dp)
        Spacer(modifier = Modifier.width(6.dp))
        Text("New tab", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color.White)
    }
    internal val `lambda$1964021431`: @Composable RowScope.() -> Unit = {
        Text("Private tab", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color(0xFFECECEF))
    }
    internal val `lambda$1617473870`: @Composable RowScope.() -> Unit = {
        Text("All settings", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color(0xFFECECEF))
    }
    internal val `lambda$_855001723`: @Composable RowScope.() -> Unit = {
        Text("Clear data", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color(0xFFECECEF))
    }
    internal val `lambda$718468838`: @Composable () -> Unit = {
        DownloadBadgeIcon(tint = Color(0xFFECECEF), size = 18.dp)
    }
    /**
     * Compose accepts a fractional size, so 11.5.sp is used as it stands.
     */
    internal val `lambda$309320780`: @Composable () -> Unit = {
        Text("Downloads", fontSize = 11.5.sp)
    }
    /**
     * Add and Cancel set only a color, so their size and weight come from the surrounding text
     * style.
     */
    internal val `lambda$_1763445693`: @Composable RowScope.() -> Unit = {
        Text("Add", color = Color(0xFF9580D6))
    }
    internal val `lambda$1249349317`: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color(0xFFA1A1AA))
    }
    internal val `lambda$1090362762`: @Composable () -> Unit = {
        Text("Add shortcut", fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
    internal val `lambda$_909294245`: @Composable () -> Unit = {
        Text("Name")
    }
    internal val `lambda$_933672686`: @Composable () -> Unit = {
        Text("URL (e.g. reddit.com)")
    }
    /**
     * This label is static, and nothing here tracks install progress.
     */
    internal val `lambda$1265865495`: @Composable RowScope.() -> Unit = {
        Text("Installing...", color = Color(0xFF71717A))
    }
    internal val `lambda$1001059182`: @Composable RowScope.() -> Unit = {
        Text("Check", color = Color(0xFF9580D6))
    }
    internal val `lambda$_679609392`: @Composable RowScope.() -> Unit = {
        Text("Close", color = Color(0xFFA1A1AA))
    }
    internal val `lambda$25761771`: @Composable () -> Unit = {
        Text("Galrefen Updates", fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
    /**
     * This is label text only, and this entry neither reads nor checks a URL.
     */
    internal val `lambda$1021254522`: @Composable () -> Unit = {
        Text("Site version.json URL")
    }
}
