/*
 * Key function that ignores any item and always returns null.
 */
package com.cyvilio.android

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
