/*
 * Returns the content type for an index by applying contentType to that item.
 */
package com.cyvilio.android

internal class BranchesItemType11(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
    ) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
