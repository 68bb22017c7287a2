/*
 * The start command's host part, not a test of a job: launches MainActivity under Robolectric
 * (with -Dgalrefen.url as the VIEW intent's data when given), lets the screen settle and writes
 * target/galrefen-screen.png. Surefire leaves it out of the tests; the README's start command
 * runs it alone.
 */
package com.galrefen.browser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalrefenStart {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("galrefen.url")?.takeIf { it.isNotBlank() }?.let {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Searches run on background threads: give them time, running frames meanwhile.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/galrefen-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Galrefen started; screen written to ${file.absolutePath}")
    }
}
