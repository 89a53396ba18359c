/*
 * Draws one transfer of a lazy list as a full-width outlined card that opens its detail when
 * tapped.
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

internal class BranchesTransferCard(
    private val items: List<JSONObject>,
    private val detail: MutableState<String?>,
    private val tenant: String,
    ) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(item) { BranchesDetailClick(item, detail) },
        ) {
            // The body gets tenant, so it can render the transfer relative to the current tenant.
            BranchesTransferContent(item, tenant)
        }
    }
}
