/*
 * The update check's rules, against the stubs/ stand-in's update site.
 */
package com.galrefen.browser.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    @Test
    fun unusableVersionFileGivesAnErrorNotAThrow() {
        // Robolectric's application object serves as the context that check needs.
        val app = RuntimeEnvironment.getApplication()
        // An HTML page, then a version file without its sha256.
        for (url in listOf("https://langs.devnotes.test/kotlin/overview", "https://updates.galrefen.test/galrefen-no-sha256.json")) {
            // Both URLs must come back as a result carrying an error; any exception thrown here
            // fails the test.
            val result = UpdateManager.check(app, url)
            // The message is compared as exact text, so rewording it in UpdateManager breaks this
            // assertion.
            assertEquals("Update information is not valid", result.error)
            assertFalse(result.isUpdateAvailable)
        }
    }

    @Test
    fun noUpdateForAnEqualVersionOrABlankApkUrl() {
        // Codes 22 and 23 differ, so an update is offered; each copy changes one field, letting
        // every later assertion test a single rule.
        val newer = UpdateCheckResult("2.2", 22, "2.3", 23, "https://updates.galrefen.test/galrefen.apk", "00", null)
        assertTrue(newer.isUpdateAvailable)
        // With both codes at 22 the versions are equal and no update is offered.
        assertFalse(newer.copy(remoteVersionCode = 22).isUpdateAvailable)
        // A URL of only a space counts as blank, not just an empty one.
        assertFalse(newer.copy(apkDownloadUrl = " ").isUpdateAvailable)
    }
}
