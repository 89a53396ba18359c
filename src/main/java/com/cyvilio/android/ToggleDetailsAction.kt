/*
 * Inverts the shared details-open flag, so successive clicks alternate between showing and hiding
 * the items.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState

private class ToggleDetailsAction(
    private val detailsOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        detailsOpen.value = !detailsOpen.value
    }
}
