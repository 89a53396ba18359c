package com.cyvilio.android

internal class BranchesItemType3(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
    ) : (Int) -> Any? {
    /**
     * The index must be within items. A null content type is allowed here.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
