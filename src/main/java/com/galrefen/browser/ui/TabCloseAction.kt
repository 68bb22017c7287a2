/*
 * Zero-argument action that passes the captured tab's id to the close callback.
 */
package com.galrefen.browser.ui

import com.galrefen.browser.BrowserTab

internal class TabCloseAction(
    private val onCloseTab: (String) -> Unit,
    private val tab: BrowserTab
) : () -> Unit {
    override fun invoke() = onCloseTab(tab.id)
}
