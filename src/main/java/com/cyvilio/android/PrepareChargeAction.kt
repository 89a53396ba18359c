/*
 * Asks the view model to prepare a charge for a quote, handing it a callback that opens the "pos"
 * route.
 */
package com.cyvilio.android

private class PrepareChargeAction(
    private val vm: MainViewModel,
    private val quote: MobileQuote,
    private val onNavigate: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.prepareQuoteCharge(quote, OpenPosAction(onNavigate))
    }
}
