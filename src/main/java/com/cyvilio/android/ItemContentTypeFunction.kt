/*
 * Adapts a per-item content-type lambda into a lookup by index over a fixed item list.
 */
package com.cyvilio.android

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws instead of returning a type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
