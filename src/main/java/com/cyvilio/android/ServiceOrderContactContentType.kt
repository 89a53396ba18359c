/*
 * Turns an index into the content type of the contact at that position.
 */
package com.cyvilio.android

internal class ServiceOrderContactContentType(
    private val contentTypeOf: (BusinessContact) -> Any?,
    private val items: List<BusinessContact>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeOf(items[index])
}
