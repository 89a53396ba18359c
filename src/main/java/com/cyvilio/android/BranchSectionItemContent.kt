/*
 * Renders one catalog entry of a branch as a full-width outlined card, keyed according to the
 * section currently selected.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

private class BranchSectionItemContent(
    private val items: List<JSONObject>,
    private val section: MutableState<String>,
    private val selected: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // In "products" the key is catalogKey; otherwise it is sourceMasterId, falling back to id
        // when blank, so {"id":"7"} gets key "7".
        val itemKey = if (section.value == "products") item.optString("catalogKey") else item.optString("sourceMasterId").ifBlank { item.optString("id") }
        OutlinedCard(Modifier.fillMaxWidth()) {
            BranchCatalogItemCard(itemKey, item, selected, section)
        }
    }
}
