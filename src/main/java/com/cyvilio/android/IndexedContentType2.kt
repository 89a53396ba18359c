/*
 * Maps a list position to a content type by applying contentType to items[index].
 */
package com.cyvilio.android

class IndexedContentType2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
