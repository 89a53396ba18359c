/*
 * Passes the new visibility flag to onVisible together with the bound menu item's key.
 */
package com.cyvilio.android

internal class MenuVisibilityAction(
    private val item: NavItem,
    private val onVisible: (String, Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) = onVisible(item.key, visible)
}
