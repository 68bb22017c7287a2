/*
 * One shared instance, and its argument is never read, so any value is accepted.
 */
package com.galrefen.browser.ui

// Default key function: yields no key for any item
internal object TabsSheetNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
