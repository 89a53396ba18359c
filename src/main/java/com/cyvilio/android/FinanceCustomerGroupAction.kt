/*
 * Click callback that selects a customer group by storing its key in shared Compose state.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState

internal class FinanceCustomerGroupAction(
    private val group: Map.Entry<String, List<FinanceSummary>>,
    private val customerKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        customerKey.value = group.key
    }
}
