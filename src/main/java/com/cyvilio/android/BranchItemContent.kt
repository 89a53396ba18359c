/*
 * Renders one branch entry of a lazy list as a full-width outlined card: it picks the entry by
 * index from a fixed list and passes it, with all the shared screen state, to
 * BranchesScreen168Card.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class BranchItemContent(
    private val items: List<JSONObject>,
    private val tenant: String,
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val overview: MutableState<JSONObject?>,
    private val other: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val selected: MutableState<JSONObject?>,
    private val tab: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        OutlinedCard(Modifier.fillMaxWidth()) {
            // The constructor's coroutine scope is passed here, not the LazyItemScope parameter of
            // the same name, so the card's work runs in the screen's scope.
            BranchesScreen168Card(item, tenant, this@BranchItemContent.scope, vm, overview, other, busy, error, selected, tab)
        }
    }
}
