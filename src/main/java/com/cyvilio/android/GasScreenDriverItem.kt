/*
 * Draws the lazy-list row at an index as a full-width clickable card filled by
 * GasScreenDriverCardContent, passing the shared driver state to its click handler.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.json.JSONObject

internal class GasScreenDriverItem(private val items: List<JSONObject>, private val driver: MutableState<JSONObject?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on item, so the handler is recreated only when that row's object changes.
        val click = remember(item) { GasScreenDriverClick(item, driver) }
        OutlinedCard(onClick = click, modifier = Modifier.fillMaxWidth()) {
            GasScreenDriverCardContent(item)
        }
    }
}
