/*
 * Turns an index into the content type of the field pair at that position.
 */
package com.cyvilio.android

internal class ServiceOrderFieldContentType(
    private val contentTypeOf: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeOf(items[index])
}
