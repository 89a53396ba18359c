/*
 * Reports a null content type for every index, though indexing items still throws when out of
 * range.
 */
package com.cyvilio.android

internal class MenuSettingsIndexedContentType(
    private val items: List<NavItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let {
        null
    }
}
