/*
 * Renders one row of a lazy quotes list as a white rounded card and hands the quote and shared
 * screen state to QuoteCardContent. The lazy list supplies the index, so the items list must hold
 * the same entries, in the same order, as the list's item count. localMessage and cancelTarget are
 * passed through unchanged, so all cards share the same holders.
 */
package com.cyvilio.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Item content of the quotes list: one card per quote.
class MobileQuotesScreenItem(
    private val items: List<Any>,
    private val context: Context,
    private val ui: AppUiState,
    private val vm: MainViewModel,
    private val onNavigate: (String) -> Unit,
    private val localMessage: MutableState<String?>,
    private val cancelTarget: MutableState<MobileQuote?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws ClassCastException if the entry at this index is not a MobileQuote.
        val quote = items[index] as MobileQuote
        // Expansion state is reset whenever the quote id changes.
        val expanded = remember(quote.id) { mutableStateOf(false) }
        Card(
            colors = CardDefaults.cardColors(containerColor = Color.White),
            shape = RoundedCornerShape(18.dp),
        ) {
            QuoteCardContent(
                quote = quote,
                detailsOpen = expanded,
                context = context,
                ui = ui,
                vm = vm,
                onNavigate = onNavigate,
                localMessage = localMessage,
                cancelTarget = cancelTarget,
            )
        }
    }
}
