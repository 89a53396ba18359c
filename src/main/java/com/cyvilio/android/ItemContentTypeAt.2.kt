package com.cyvilio.android

private class ItemContentTypeAt(
    private val contentType: (index: Any?) -> Any,
    private val items: List<Any?>,
) : (index: Int) -> Any? {
    /**
     * Looks up the item at this position and returns its content type; throws if index is out of
     * range.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
