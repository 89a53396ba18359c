package com.cyvilio.android

private class ItemKeyAt(
    private val key: (index: Any?) -> Any,
    private val items: List<Any?>,
) : (index: Int) -> Any? {
    /**
     * Looks up the item at this position and returns its key; throws if index is out of range.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
