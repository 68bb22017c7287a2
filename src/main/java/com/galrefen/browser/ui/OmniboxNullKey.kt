/*
 * A function object that ignores its argument and always returns null.
 */
package com.galrefen.browser.ui

internal object OmniboxNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
