/*
 * Draws one debt entry of a lazy list as a full-width outlined card, with BranchesDebtContent
 * filling its body.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.json.JSONObject

internal class BranchesDebtCard(
    private val items: List<JSONObject>,
    ) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            BranchesDebtContent(item)
        }
    }
}
