/*
 * Callback that navigates to the route named "pos" when invoked.
 */
package com.cyvilio.android

internal class OpenPosAction(
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNavigate("pos")
    }
}
