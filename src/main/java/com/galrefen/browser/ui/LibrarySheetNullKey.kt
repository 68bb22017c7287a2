/*
 * A function object that ignores its argument and always returns null.
 */
package com.galrefen.browser.ui

internal object LibrarySheetNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
