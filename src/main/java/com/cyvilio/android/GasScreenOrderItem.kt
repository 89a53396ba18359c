/*
 * Draws the lazy-list row at an index as a full-width clickable card; its click handler gets the
 * shared detail state, while the card content gets the selected state.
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

internal class GasScreenOrderItem(private val items: List<JSONObject>, private val detail: MutableState<JSONObject?>, private val selected: MutableState<JSONObject?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on item, so the handler is rebuilt only when that row's object changes.
        val click = remember(item) { GasScreenDetailClick(item, detail) }
        OutlinedCard(onClick = click, modifier = Modifier.fillMaxWidth()) {
            GasScreenOrderCardContent(item, selected)
        }
    }
}
