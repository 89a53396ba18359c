/*
 * Marks the sale as selected in the shared state, then asks the view model to load that sale's
 * details.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState

internal class SaleSelectAction(
    private val sale: SaleSummary,
    private val viewModel: MainViewModel,
    private val selectedSale: MutableState<SaleSummary?>
) : () -> Unit {
    override fun invoke() {
        selectedSale.value = sale
        viewModel.loadSaleDetail(sale)
    }
}
