/*
 * Draws one customer's group of installments as a clickable card in a lazy list, showing the
 * installment count, debt types, total still owed, next due date and any overdue flag. It is built
 * with the grouped entries and a shared selection state, then invoked once per list index.
 * Clicking writes the group's key into that state.
 */
package com.cyvilio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DebtGroupItem(
    private val items: List<Map.Entry<String, List<FinanceSummary>>>,
    private val selectedCustomer: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items' bounds, or the lookup throws.
        val entry = items[index]
        val rows = entry.value
        // Keyed on entry, so the click lambda is rebuilt only when the entry changes.
        val openCustomer = remember(entry) { { selectedCustomer.value = entry.key } }
        OutlinedCard(
            onClick = openCustomer,
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // first() throws on an empty list, so each group needs at least one installment;
                // the name and phone come from that row.
                val first = rows.first()
                Text(
                    text = first.customerName.ifBlank { "Cliente não vinculado" },
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
                if (first.customerPhone.isNotBlank()) Text(text = first.customerPhone)
                Text(
                    text = "${rows.size} parcela(s) neste filtro • ${rows.map { it.debtType }.distinct().joinToString(" / ")}",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "Falta receber ${mobileMoney(rows.sumOf { it.remainingCents })}",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold
                )
                // Only installments with money still owed are considered; if all are paid, no due
                // date line appears.
                rows.filter { it.remainingCents > 0 }.minByOrNull { it.dueAt }?.let {
                    Text(text = "Próximo vencimento: ${mobileDate(it.dueAt)}")
                }
                if (rows.any { it.isOverdue() }) {
                    Text(text = "Possui parcela vencida", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
                Text(text = "Ver todas as parcelas e extrato", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
