/*
 * Click callback that opens an entry's detail by writing its id into shared state.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState

internal class FinanceEntryDetailAction(
    private val entry: FinanceSummary,
    private val detailKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        detailKey.value = entry.id
    }
}
