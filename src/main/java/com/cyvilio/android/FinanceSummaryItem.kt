/*
 * Renders one row of a lazy finance list: the entry card, any non-blank note, then one footer
 * picked by priority. Reminders and linked credits get only an explanatory text. Other entries,
 * when an edit callback exists and no sync is pending, get an edit button that shares the row
 * width with an optional settle button.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FinanceSummaryItem(
    private val items: List<FinanceSummary>,
    private val onEdit: ((FinanceSummary) -> Unit)?,
    private val onSettle: ((FinanceSummary) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, since indexing throws otherwise.
        val summary = items[index]
        // Remembered so the same empty lambda instance is passed to the card on every
        // recomposition.
        val quickNoop = remember<() -> Unit> { {} }
        FinanceEntryCard(summary, quickNoop)
        if (summary.note.isNotBlank()) {
            Text(summary.note, style = MaterialTheme.typography.bodySmall)
        }
        // Checked first, so a reminder never shows the linked-sale text or the buttons, even if
        // linkedCredit is set.
        if (summary.source == "reminders") {
            Text(
                "Lembrete do Host. Consulte a agenda no computador.",
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (summary.linkedCredit) {
            Text(
                "Venda vinculada: recebimento e alterações pelo Financeiro do Host. O saldo será atualizado após a sincronização.",
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (onEdit != null && !summary.pendingSync) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Keyed on onEdit and summary, so the lambda is rebuilt only when either changes
                // and always captures the current entry.
                val editAction = remember(onEdit, summary) { { onEdit(summary) } }
                OutlinedButton(
                    onClick = editAction,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Editar")
                }
                // Settling is only offered for open, non-cancelled entries
                if (summary.remainingCents > 0 && !isCancelled(summary) && onSettle != null) {
                    val settleAction = remember(onSettle, summary) { { onSettle(summary) } }
                    Button(
                        onClick = settleAction,
                        modifier = Modifier.weight(1f),
                    ) {
                        // The label follows the direction: expenses are marked paid, and every
                        // other kind is received.
                        Text(if (summary.kind == FinanceKind.EXPENSE) "Marcar paga" else "Receber")
                    }
                }
            }
        }
    }
}
