/*
 * Hosts the browser's Compose screen and passes it URLs carried by launch or re-delivered intents.
 * Because incomingUrl is Compose state, setting it in onCreate or onNewIntent recomposes
 * GalrefenBrowserScreen with the new value. On Android 13 and later, notification permission is
 * requested at creation unless already granted. On resume, every WebView in the application-wide
 * map is resumed.
 */
package com.galrefen.browser

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.galrefen.browser.ui.GalrefenBrowserScreen
import com.galrefen.browser.ui.theme.GalrefenTheme

class MainActivity : ComponentActivity() {

    /**
     * Stays null until an intent carries data, and then keeps the last URL received.
     */
    private var incomingUrl by mutableStateOf<String?>(null)

    /**
     * Registered as a field initializer so it exists before the activity starts; the user's grant
     * or denial is ignored.
     */
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result handled silently */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Handle URL delivered at launch (e.g. tapping a link in another app)
        intent?.dataString?.let { incomingUrl = it }

        // Ask for notification permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        setContent {
            GalrefenTheme(true, false) {
                GalrefenBrowserScreen(incomingUrl = incomingUrl)
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // Each call is caught separately, so one view that throws does not stop the rest from
        // resuming.
        GalrefenApp.instance.webViews.values.forEach { view ->
            try { view.onResume() } catch (_: Exception) {}
        }
    }


    // App is already running and user taps a link in another app
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)          // update so intent.dataString returns the new URL
        // An intent without data leaves the previous URL in place; the same URL delivered twice is
        // an equal string, so under the default equality policy it triggers no recomposition.
        intent.dataString?.let { incomingUrl = it }
    }
}
