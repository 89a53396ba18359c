/*
 * Action bound to one menu item that calls onMove with its key and +1.
 */
package com.cyvilio.android

internal class MenuMoveDownAction(
    private val item: NavItem,
    private val onMove: (String, Int) -> Unit
) : () -> Unit {
    override fun invoke() = onMove(item.key, 1)
}
