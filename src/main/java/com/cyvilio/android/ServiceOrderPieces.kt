package com.cyvilio.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyvilio.android.data.ProductEntity

// The pieces the service order's item classes call: picking a customer, editing a field, a line.

/** Puts the picked customer in the order's fields and closes the picker. */
internal class ServiceOrderContactPick(
    private val contact: BusinessContact,
    private val fieldsState: MutableState<Map<String, String>>,
    private val pickingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fieldsState.value = fieldsState.value + mapOf(
            "customerId" to contact.id,
            "customerName" to contact.name,
            "customerPhone" to contact.phone,
            "customerDocument" to contact.document,
        )
        pickingState.value = false
    }
}

@Composable
internal fun ServiceOrderContactContent(contact: BusinessContact) {
    Column(Modifier.padding(12.dp)) {
        Text(contact.name, fontWeight = FontWeight.Bold)
        Text(listOf(contact.phone, contact.document).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
    }
}

internal class ServiceOrderFieldChange(
    private val key: String,
    private val fieldsState: MutableState<Map<String, String>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        fieldsState.value = fieldsState.value + (key to value)
    }
}

@Composable
internal fun ServiceOrderFieldLabel(label: String) {
    Text(label)
}

/**
 * One part or service of the order: its quantity can be typed (not while a quote is linked), and
 * the line removed. A quantity that is not a positive number marks the line in
 * invalidQuantitiesState, which blocks saving and charging, as the saved line could not be read back.
 */
@Composable
internal fun ServiceOrderLineContent(
    line: MobileQuoteLine,
    products: List<ProductEntity>,
    linked: Boolean,
    linesState: MutableState<List<MobileQuoteLine>>,
    invalidQuantitiesState: MutableState<Set<String>>,
) {
    val id = line.product.id
    var quantity by remember(id) { mutableStateOf(formatQuantity(line.quantity)) }
    val stock = products.firstOrNull { it.id == id }?.stock
    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(line.product.name, fontWeight = FontWeight.Bold)
        Text(listOfNotNull("${mobileMoney(line.product.priceCents)} / ${line.product.unit}", stock?.let { "Estoque ${formatQuantity(it)}" }).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(quantity, { text ->
                quantity = text
                val value = text.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 && it.isFinite() }
                invalidQuantitiesState.value = if (value == null) invalidQuantitiesState.value + id else invalidQuantitiesState.value - id
                if (value != null) linesState.value = linesState.value.map { if (it.product.id == id) it.copy(quantity = value) else it }
            }, Modifier.weight(1f), enabled = !linked, label = { Text("Quantidade") }, singleLine = true, isError = id in invalidQuantitiesState.value)
            Text(mobileMoney(line.totalCents), fontWeight = FontWeight.Bold)
        }
        TextButton({
            linesState.value = linesState.value.filterNot { it.product.id == id }
            invalidQuantitiesState.value = invalidQuantitiesState.value - id
        }, enabled = !linked) { Text("Remover") }
    }
}
