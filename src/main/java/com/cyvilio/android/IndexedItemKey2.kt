/*
 * Resolves the key for a list position by passing items[index] to the key function.
 */
package com.cyvilio.android

class IndexedItemKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
