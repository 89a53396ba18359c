/*
 * Renders one lazy-list row as a full-width outlined button for a customer. A click runs
 * SelectCustomerAction, which writes into the selection and search-text states that the caller
 * shares with this row.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class CustomerItemContent(
    private val items: List<BusinessContact>,
    private val selected: MutableState<BusinessContact?>,
    private val query: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must fall inside items, or this lookup throws.
        val customer = items[index]

        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(customer) { SelectCustomerAction(customer, selected, query) },
            content = { CustomerButtonLabel(customer)(this) },
        )
    }
}
