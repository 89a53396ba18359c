package com.cyvilio.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private fun saleStatusLabel(status: String) = when (status) {
    "approved" -> "Concluída"
    "cancelled", "canceled" -> "Cancelada"
    "pending_payment" -> "Pagamento pendente"
    else -> status
}

/**
 * The sales history: ui.recentSales newest first; a sale opens its detail (items, payment, status),
 * where it can be reprinted on a print target or cancelled with the admin PIN and a reason.
 */
@Composable
fun SalesHistoryScreen(vm: MainViewModel, ui: AppUiState, modifier: Modifier) {
    val selectedSale = remember { mutableStateOf<SaleSummary?>(null) }
    val sales = remember(ui.recentSales) { ui.recentSales.sortedWith(ThenBySaleDescendingComparator(SaleChronologyComparator())) }
    LazyColumn(modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Vendas recentes", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                IconButton(onClick = remember(vm) { SalesRefreshAction(vm) }) { Icon(Icons.Filled.Refresh, "Atualizar vendas") }
            }
        }
        if (sales.isEmpty()) item { EmptyState("Nenhuma venda registrada.") }
        items(sales, key = { it.id }) { sale ->
            OutlinedCard(onClick = SaleSelectAction(sale, vm, selectedSale), modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Row {
                        Text("Venda ${sale.number}", Modifier.weight(1f), color = Ink, fontWeight = FontWeight.Bold)
                        Text(money(sale.totalCents), color = BrandGreen, fontWeight = FontWeight.Bold)
                    }
                    Text("${saleChronologyKey(sale.soldAt)} · ${sale.paymentMethod} · ${saleStatusLabel(sale.status)}", color = Muted)
                }
            }
        }
    }
    selectedSale.value?.let { chosen ->
        // The list reloads after a cancel; the detail follows the sale's fresh row.
        val sale = ui.recentSales.firstOrNull { it.id == chosen.id } ?: chosen
        var reason by remember(sale.id) { mutableStateOf("") }
        var pin by remember(sale.id) { mutableStateOf("") }
        NativeDialog168("Venda ${sale.number}", { selectedSale.value = null }) {
            StatusLines(vm, ui)
            Text("${saleChronologyKey(sale.soldAt)} · ${sale.operatorName} · ${sale.deviceName}", color = Muted)
            if (sale.customerName.isNotBlank()) Text("Cliente: ${sale.customerName}")
            Text("Pagamento: ${sale.paymentMethod}")
            Text("Situação: ${saleStatusLabel(sale.status)}", fontWeight = FontWeight.Bold)
            if (ui.saleDetailId != sale.id) Text("Carregando itens…", color = Muted)
            else ui.saleDetailItems.forEach { item ->
                Text("${formatQuantity(item.quantity)} ${item.unit} × ${item.name} · ${money(item.totalCents)}")
            }
            Text("Total: ${money(sale.totalCents)}", color = BrandGreen, fontWeight = FontWeight.Bold)
            Text("Reimprimir no caixa", fontWeight = FontWeight.Bold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ui.printTargets.forEach { target ->
                    FilterChip(selected = ui.selectedPrintTargetId == target.id, onClick = { vm.selectPrintTarget(target.id) }, label = { Text(target.name) })
                }
            }
            OutlinedButton(onClick = { vm.reprintSale(ui.selectedPrintTargetId, sale) }, enabled = !ui.loading) { Text("Reimprimir") }
            if (saleCanBeCancelled(sale)) {
                Text("Cancelar venda", fontWeight = FontWeight.Bold)
                Field(reason, "Motivo do cancelamento") { reason = it }
                Field(pin, "PIN administrativo", secret = true, digits = true) { pin = it.filter(Char::isDigit).take(8) }
                Button(onClick = { vm.cancelSale(sale, reason, pin) }, enabled = !ui.loading && reason.isNotBlank() && pin.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("Confirmar cancelamento") }
            }
        }
    }
}
