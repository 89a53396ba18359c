/*
 * Ignores its argument and always returns null as the content type.
 */
package com.cyvilio.android

internal object ServiceOrderFieldNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
