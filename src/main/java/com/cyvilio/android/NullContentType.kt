/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.cyvilio.android

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
