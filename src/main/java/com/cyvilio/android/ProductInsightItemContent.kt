/*
 * Wraps one transaction summary in a full-width outlined card for a lazy list and delegates the
 * card body to ProductInsightCardContent.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.ProductInsightItem(summary: ProductTransactionSummary) {
    // Cancelled summaries get a pale red container and all others get white, so cancellations
    // stand out.
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.outlinedCardColors(containerColor = if (summary.cancelled) Color(0xFFFFECEC) else Color.White),
    ) { ProductInsightCardContent(summary) }
}
