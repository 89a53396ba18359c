package com.cyvilio.android

// Maps a list index to the key of the item at that position.
class MobileQuotesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Indices outside items throw. Keys must be unique within the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
