/*
 * Renders a text label inside a row naming the direction of one finance entry.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class FinanceDirectionLabel(private val entry: FinanceSummary) {
    @Composable
    fun RowScope.Label() {
        // Receivable entries show Receber; every other entry shows Pagar.
        Text(if (entry.isReceivable) "Receber" else "Pagar")
    }
}
