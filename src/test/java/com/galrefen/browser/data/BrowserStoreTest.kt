/*
 * The store's history and shortcut list rules.
 */
package com.galrefen.browser.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrowserStoreTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun repeatVisitMovesItsUrlToTheTopWithoutASecondEntry() {
        val store = BrowserStore(app)
        store.addHistory("A", "https://a.example/")
        store.addHistory("B", "https://b.example/")
        store.addHistory("A again", "https://a.example/")
        assertEquals(listOf(HistoryEntry("A again", "https://a.example/"), HistoryEntry("B", "https://b.example/")), store.history())
    }

    @Test
    fun removedShortcutStaysRemovedWhenTheStoreIsMadeAnew() {
        val store = BrowserStore(app)
        store.addShortcut("A", "https://a.example")
        store.addShortcut("B", "https://b.example")
        store.removeShortcut("https://a.example")
        assertEquals(listOf("B" to "https://b.example"), BrowserStore(app).shortcuts())
    }
}
