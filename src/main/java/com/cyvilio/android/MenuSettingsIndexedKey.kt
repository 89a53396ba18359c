/*
 * Builds the lazy-list key for an index by passing both the index and its item to key.
 */
package com.cyvilio.android

internal class MenuSettingsIndexedKey(
    private val key: (index: Int, item: NavItem) -> Any,
    private val items: List<NavItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
