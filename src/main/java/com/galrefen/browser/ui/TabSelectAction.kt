/*
 * Zero-argument action that passes the captured tab's id to the selection callback.
 */
package com.galrefen.browser.ui

import com.galrefen.browser.BrowserTab

internal class TabSelectAction(
    private val onSelectTab: (String) -> Unit,
    private val tab: BrowserTab
) : () -> Unit {
    override fun invoke() = onSelectTab(tab.id)
}
