/*
 * Filters customers by how long ago they last bought and shows one customer's details with their
 * sale history. The chip row emits the string keys "all", "30", "60", "90" and "never", and
 * purchaseFilter168 turns each key into a test on the customer. CustomerHistory168 loads history
 * through vm.native168 for the customer's id. It keeps the result, any error text and a loading
 * flag in state keyed on that id, then renders a summary and one card per sale.
 */
package com.cyvilio.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Day thresholds are inclusive: with 45 days, "30" passes and "60" fails. A null day count fails
 * every day filter. "never" checks only purchaseCount, and any other key, "all" included, accepts
 * everyone.
 */
fun purchaseFilter168(customer: BusinessContact, filter: String): Boolean {
    val days = daysSincePurchase168(customer.lastPurchaseAt)
    return when (filter) {
        "30" -> days != null && days >= 30
        "60" -> days != null && days >= 60
        "90" -> days != null && days >= 90
        "never" -> customer.purchaseCount == 0
        else -> true
    }
}

@Composable
fun PurchaseFilters168(
    selected: String,
    onSelect: (String) -> Unit,
    onRefresh: () -> Unit
) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // These keys must match the cases in purchaseFilter168. "all" has no case there and so
        // reaches the else branch, which keeps every customer.
        listOf(
            "all" to "Todas as compras",
            "30" to "30+ dias sem comprar",
            "60" to "60+ dias",
            "90" to "90+ dias",
            "never" to "Nunca comprou"
        ).forEach { (key, label) ->
            FilterChip(
                selected = selected == key,
                onClick = { onSelect(key) },
                label = { Text(label) }
            )
        }
        // Refresh only calls onRefresh and does not change the selected key.
        AssistChip(onClick = onRefresh, label = { Text("Atualizar") })
    }
}

@Composable
fun CustomerHistory168(vm: MainViewModel, customer: BusinessContact, onDismiss: () -> Unit, onEdit: () -> Unit) {
    // Keyed on customer.id, so a different customer starts from an empty object with no "sales",
    // no error and the progress bar until its load finishes.
    var history by remember(customer.id) { mutableStateOf(JSONObject()) }
    var err by remember(customer.id) { mutableStateOf("") }
    var loading by remember(customer.id) { mutableStateOf(true) }
    // Runs again when customer.id changes, and the load for the previous id is cancelled.
    LaunchedEffect(customer.id) {
        try {
            history = vm.native168("customers.history", JSONObject().put("customerId", customer.id))
        } catch (e: Exception) {
            // Cancellation is rethrown so that an abandoned load does not surface as an error
            // message.
            if (e is CancellationException) throw e
            err = e.message.orEmpty()
        } finally {
            // Clears the progress bar after success, failure or cancellation alike.
            loading = false
        }
    }
    NativeDialog168(customer.name, onDismiss) {
        Text(customer.phone)
        if (customer.address.label().isNotBlank()) Text(customer.address.label())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onEdit) { Text("Editar") }
        }
        val days = daysSincePurchase168(customer.lastPurchaseAt)
        // A null day count shows the "no purchase recorded" text instead of a number of days.
        Text(if (days == null) "Sem compra registrada" else "Última compra há $days dia(s)", fontWeight = FontWeight.Bold)
        Text("${customer.purchaseCount} compra(s) · ${receiptMoney168(customer.purchasedCents)}")
        // The response can flag that it came from the last saved query, and this line tells the
        // user so.
        if (history.optBoolean("offlineCache")) Text("Histórico da última consulta salva.")
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (err.isNotBlank()) Text(err, color = MaterialTheme.colorScheme.error)
        // Each sale object becomes a card. Missing fields render as an empty string through
        // optString, or as zero cents through optLong.
        objects168(history.optJSONArray("sales")).forEach { sale ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(sale.optString("sale_number"), fontWeight = FontWeight.Bold)
                    Text(sale.optString("sold_at") + " · " + receiptMoney168(sale.optLong("total_cents")))
                    Text(sale.optString("payment_method") + " · " + sale.optString("sale_status"))
                    Text(sale.optString("operator_name"), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
