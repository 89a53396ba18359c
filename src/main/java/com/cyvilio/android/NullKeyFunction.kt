/*
 * Supplies one shared item function that ignores its argument and always returns null.
 */
package com.cyvilio.android

private object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
