/*
 * Callable that asks the view model to retry publishing one bound quote.
 */
package com.cyvilio.android

// Retries publishing the quote.
class MobileQuotesRetryPublish(
    private val vm: MainViewModel,
    private val quote: MobileQuote,
) : () -> Unit {
    override fun invoke() {
        vm.retryQuotePublish(quote)
    }
}
