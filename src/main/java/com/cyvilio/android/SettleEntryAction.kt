/*
 * Binds one entry to onSettle, so a zero-argument invoke passes that entry along.
 */
package com.cyvilio.android

private class SettleEntryAction(
    private val onSettle: (FinanceSummary) -> Unit,
    private val entry: FinanceSummary
) : () -> Unit {
    override fun invoke() = onSettle(entry)
}
