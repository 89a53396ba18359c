/*
 * Shows one quote line as a full-width outlined card. It passes the line, the product list, the
 * linked flag and the shared line and invalid-quantity states to ServiceOrderLineContent.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.cyvilio.android.data.ProductEntity

internal class ServiceOrderLineCardItem(
    private val items: List<MobileQuoteLine>,
    private val products: List<ProductEntity>,
    private val linked: Boolean,
    private val linesState: MutableState<List<MobileQuoteLine>>,
    private val invalidQuantitiesState: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This card takes no click handler, unlike the contact card.
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            // The content receives the mutable states directly instead of a remembered callback.
            ServiceOrderLineContent(
                line = items[index],
                products = products,
                linked = linked,
                linesState = linesState,
                invalidQuantitiesState = invalidQuantitiesState
            )
        }
    }
}
