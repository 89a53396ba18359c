/*
 * Returns the lazy-list key for an index by applying key to that item.
 */
package com.cyvilio.android

internal class BranchesItemKey10(
    private val key: (Any?) -> Any,
    private val items: List<*>,
    ) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
