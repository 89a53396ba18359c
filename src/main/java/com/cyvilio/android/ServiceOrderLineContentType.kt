/*
 * Turns an index into the content type of the quote line there.
 */
package com.cyvilio.android

internal class ServiceOrderLineContentType(
    private val contentTypeOf: (MobileQuoteLine) -> Any?,
    private val items: List<MobileQuoteLine>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeOf(items[index])
}
