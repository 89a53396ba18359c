/*
 * Turns a per-item key function into the index-based form that lazy layouts expect.
 */
package com.cyvilio.android

internal fun productPickerKeyLookup(
    key: (Any) -> Any,
    items: List<Any>,
): (Int) -> Any = { index ->
    key(items[index])
}
