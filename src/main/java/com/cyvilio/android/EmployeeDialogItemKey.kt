/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.cyvilio.android

internal class EmployeeDialogItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
