package com.cyvilio.android

/**
 * The index must lie within items; an out-of-range index throws instead of returning null.
 */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
