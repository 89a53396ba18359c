package com.cyvilio.android

// Moves the quote to the "analysis" status.
class MobileQuotesAnalysisStatus(
    private val vm: MainViewModel,
    private val quote: MobileQuote,
) : () -> Unit {
    override fun invoke() {
        // The status is a plain string literal, not a checked constant.
        vm.changeQuoteStatus(quote, "analysis")
    }
}
