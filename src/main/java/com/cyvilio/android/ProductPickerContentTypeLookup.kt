/*
 * Turns a per-item content-type function into the index-based form that lazy layouts expect.
 */
package com.cyvilio.android

internal fun productPickerContentTypeLookup(
    contentType: (Any) -> Any?,
    items: List<Any>,
): (Int) -> Any? = { index ->
    contentType(items[index])
}
