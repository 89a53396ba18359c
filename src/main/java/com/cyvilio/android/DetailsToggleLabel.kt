/*
 * Button label that reads the shared details-open flag, so it recomposes when the flag changes and
 * switches between the hide-items and show-items texts.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class DetailsToggleLabel(
    private val detailsOpen: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (detailsOpen.value) "Ocultar itens" else "Ver itens da proposta",
        )
    }
}
