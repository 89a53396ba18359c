/*
 * Binds one entry to onEdit, so a zero-argument invoke passes that entry along.
 */
package com.cyvilio.android

private class EditEntryAction(
    private val onEdit: (FinanceSummary) -> Unit,
    private val entry: FinanceSummary
) : () -> Unit {
    override fun invoke() = onEdit(entry)
}
