/*
 * Maps a lazy-layout index to its item's content type through contentType.
 */
package com.cyvilio.android

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
