/*
 * Adds one FinanceEntryCard per summary to a lazy list; tapping a card writes that entry's
 * financeDetailKey into the shared detailKey state.
 */
package com.cyvilio.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private fun LazyListScope.mobileFinanceEntryItems(
    items: List<FinanceSummary>,
    detailKey: MutableState<String?>
) {
    items(items) { item ->
        FinanceEntryCard(
            item,
            remember(item) {
                {
                    // The click lambda is remembered per item, so recomposition reuses it until
                    // the item changes.
                    detailKey.value = financeDetailKey(item)
                }
            }
        )
    }
}
