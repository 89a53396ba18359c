/*
 * Click callback that asks the view model to set one quote's status to "approved".
 */
package com.cyvilio.android

private class ApproveQuoteAction(
    private val vm: MainViewModel,
    private val quote: MobileQuote,
) : () -> Unit {
    override fun invoke() {
        vm.changeQuoteStatus(quote, "approved")
    }
}
