package com.cyvilio.android

// Maps a list index to the content type of the item at that position.
class MobileQuotesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Indices outside items throw. Null results share one content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
