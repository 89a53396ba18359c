/*
 * Shows the technical-assistance screen: a searchable list of service orders and a full-screen
 * dialog for editing one order's customer, device, parts, status and follow-up notes. The screen
 * collects the product list from the view model, refreshes orders whenever the active account
 * changes, and keeps the selected order in local state that opens ServiceOrderDialog. The dialog
 * holds its edits in Compose state seeded from the order's JSON, and a second picker dialog adds
 * customers or product lines to that state. On save or charge, currentOrder writes the edited
 * values and lines back into the order's JSON and builds a new MobileServiceOrder, which is handed
 * to the view model through callbacks.
 */
package com.cyvilio.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cyvilio.android.data.ProductEntity
import com.cyvilio.android.data.selectVariant
import com.cyvilio.android.data.variantActive

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists service orders and opens the editor for one. selectedOrder drives the dialog: non-null
 * shows it, and the dismiss, save and charge callbacks clear it again.
 */
@Composable
fun MobileAssistanceScreen(
    vm: MainViewModel,
    ui: AppUiState,
    modifier: Modifier,
    navigate: (String) -> Unit
) {
    val products by vm.allProducts.collectAsStateWithLifecycle()
    var searchText by remember { mutableStateOf("") }
    var onlyInProgress by remember { mutableStateOf(true) }
    var selectedOrder by remember { mutableStateOf<MobileServiceOrder?>(null) }
    // Keyed on the account id, so orders reload when the account switches. The effect is declared
    // before the enablement check, so it is launched even when the unavailable message is shown
    // instead.
    LaunchedEffect(ui.activeAccountId) { vm.refreshServiceOrders() }
    // Returning early here means neither the list nor the dialog is composed for users without the
    // plan or permission.
    if (!assistanceEnabled(ui)) {
        Text("Assistência disponível para o plano e a permissão correspondentes.", modifier = modifier.padding(20.dp))
        return
    }
    // The search filter always applies. The status filter applies only while the switch is on,
    // e.g. an order with status "delivered" is hidden with the switch on and listed with it off.
    val filtered = ui.serviceOrders.filter { order ->
        order.matches(searchText) && (!onlyInProgress || order.status !in setOf("delivered", "cancelled"))
    }
    LazyColumn(
        modifier.fillMaxSize().padding(horizontal = 12.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { Text("Assistência técnica", fontSize = 24.sp, fontWeight = FontWeight.Bold) }
        item { Text("Ordens de serviço", style = MaterialTheme.typography.bodySmall) }
        item { Button({ selectedOrder = MobileServiceOrder.create() }, Modifier.fillMaxWidth()) { Text("Novo atendimento") } }
        item { OutlinedTextField(searchText, { searchText = it }, Modifier.fillMaxWidth(), label = { Text("Buscar") }, singleLine = true) }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(onlyInProgress, { onlyInProgress = it })
                Text("Somente ordens em andamento", Modifier.padding(start = 8.dp))
            }
        }
        // Orders are keyed by id, so rows keep their identity when the filter changes the list.
        items(filtered, key = MobileServiceOrder::id) { order ->
            Button(onClick = { selectedOrder = order }) {
                Text(order.number)
            }
        }
        if (filtered.isEmpty()) item { Text("Nenhuma ordem de serviço encontrada.") }
    }
    // save and prepareServiceCharge receive a completion callback that closes the dialog. Charging
    // also navigates to "pos".
    selectedOrder?.let { order ->
        ServiceOrderDialog(
            order = order,
            products = products,
            customers = ui.customers,
            dismiss = { selectedOrder = null },
            save = { updated -> vm.saveServiceOrder(updated) { selectedOrder = null } },
            charge = if (ui.permissions.contains("sell") || ui.permissions.contains("*")) {
                { updated -> vm.prepareServiceCharge(updated) { selectedOrder = null; navigate("pos") } }
            } else {
                null
            }
        )
    }
}

@Composable
fun ServiceOrderDialog(
    order: MobileServiceOrder,
    products: List<ProductEntity>,
    customers: List<BusinessContact>,
    dismiss: () -> Unit,
    save: (MobileServiceOrder) -> Unit,
    charge: ((MobileServiceOrder) -> Unit)?
) {
    // Remembered per rawJson, so a different order JSON rebuilds this object and every state below
    // keyed the same way.
    val data = remember(order.rawJson) { order.data }
    // One editable string per known field, seeded with optString, which yields an empty string for
    // missing keys. The whole map is replaced on each edit, so assigning a new map is what
    // triggers recomposition.
    val texts = remember(order.rawJson) { mutableStateOf(listOf("customerId", "customerName", "customerPhone", "customerDocument", "deviceType", "brand", "model", "serial", "accessories", "condition", "defect", "diagnosis", "solution", "technician", "warrantyDays", "dueDate", "notes", "status").associateWith { data.optString(it) }) }
    // The working copy of the order's lines, reset when the order JSON changes.
    val lines = remember(order.rawJson) { mutableStateOf(order.lines) }
    var searchCustomer by remember { mutableStateOf("") }
    var searchProduct by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // The line cards mark the lines whose typed quantity is not valid here.
    val invalidLinesState = remember { mutableStateOf(setOf<String>()) }
    val invalidLines by invalidLinesState
    // An order tied to a quote locks customer selection, item adding and the linked device fields,
    // and hides the charge button.
    val hasQuote = order.quoteId.isNotBlank()
    Dialog({ dismiss() }, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.widthIn(max = 900.dp).fillMaxWidth().fillMaxHeight(.96f).imePadding().padding(8.dp), shape = MaterialTheme.shapes.large) {
            Column {
                Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Ordem de serviço", fontSize = 23.sp, fontWeight = FontWeight.Bold)
                        Text(order.number, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(dismiss) { Text("Fechar") }
                }
                LazyColumn(
                    Modifier.weight(1f).padding(horizontal = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(bottom = 14.dp)
                ) {
                    item { Text("Cliente e aparelho", fontWeight = FontWeight.Bold) }
                    item {
                        OutlinedButton(onClick = { mode = "customer" }, modifier = Modifier.fillMaxWidth(), enabled = !hasQuote) {
                            Text(texts.value["customerName"].orEmpty().ifBlank { "Selecionar cliente cadastrado" })
                        }
                    }
                    val deviceFields = listOf(
                            "customerName" to "Nome do cliente",
                            "customerPhone" to "WhatsApp",
                            "deviceType" to "Tipo de aparelho",
                            "brand" to "Marca",
                            "model" to "Modelo",
                            "serial" to "Número de série",
                            "accessories" to "Acessórios recebidos",
                            "condition" to "Estado do aparelho",
                            "defect" to "Defeito informado"
                        )
                    // The hasQuote flag is passed along with the fields, so these items can be
                    // locked when the order comes from a quote.
                    items(deviceFields.size, ServiceOrderFieldKey({ it.first }, deviceFields), ServiceOrderFieldContentType(ServiceOrderFieldNoContentType, deviceFields)) {
                        ServiceOrderLinkedFieldItem(deviceFields, hasQuote, texts)(this, it)
                    }
                    item { Text("Peças e serviços", fontWeight = FontWeight.Bold) }
                    item {
                        OutlinedButton(onClick = { mode = "product" }, modifier = Modifier.fillMaxWidth(), enabled = !hasQuote) { Text("Adicionar item") }
                    }
                    // Keys are product ids. The add handler refuses duplicates, which keeps these
                    // keys unique. Each card edits its line's quantity or removes it.
                    items(lines.value.size, ServiceOrderLineKey({ it.product.id }, lines.value), ServiceOrderLineContentType(ServiceOrderLineNoContentType, lines.value)) {
                        ServiceOrderLineCardItem(lines.value, products, hasQuote, lines, invalidLinesState)(this, it)
                    }
                    item {
                        // The total is recomputed from the working lines on every recomposition,
                        // so it follows quantity edits and removals immediately.
                        Text(
                            "Total ${mobileMoney(lines.value.sumOf { it.totalCents })}",
                            fontSize = 23.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    item {
                        Text("Acompanhamento", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // Exactly one chip is selected: the one whose code equals the status
                            // text. Clicking a chip replaces only the "status" entry in the map.
                            serviceStatuses.forEach { (code, label) ->
                                FilterChip(
                                    texts.value["status"] == code,
                                    { texts.value = texts.value + ("status" to code) },
                                    label = { Text(label) }
                                )
                            }
                        }
                    }
                    val followUpFields = listOf(
                            "diagnosis" to "Diagnóstico",
                            "solution" to "Serviço realizado",
                            "technician" to "Técnico",
                            "dueDate" to "Previsão de entrega (AAAA-MM-DD)",
                            "warrantyDays" to "Garantia do serviço (dias)",
                            "notes" to "Observações"
                        )
                    items(followUpFields.size, ServiceOrderFieldKey({ it.first }, followUpFields), ServiceOrderFieldContentType(ServiceOrderFieldNoContentType, followUpFields)) {
                        ServiceOrderFieldItem(followUpFields, texts)(this, it)
                    }
                    item {
                        // History comes from the order's stored JSON, not from the edits in this
                        // dialog, so a status change shows up here only after the order is saved
                        // and reloaded.
                        val events = data.optJSONArray("events")
                        if (events != null && events.length() > 0) {
                            Text("Histórico", fontWeight = FontWeight.Bold)
                            // Most recent events first
                            for (index in events.length() - 1 downTo 0) {
                                // Entries that are not JSON objects are skipped. An unknown status
                                // code is shown as its raw value when serviceStatuses has no label
                                // for it.
                                val event = events.optJSONObject(index) ?: continue
                                Text(
                                    "${event.optString("operator")} • ${serviceStatuses[event.optString("status")] ?: event.optString("status")} • ${event.optString("note")}",
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                    if (hasQuote) item { Text("Acompanhamento de orçamento") }
                    if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
                }
                HorizontalDivider()
                Row(
                    Modifier.fillMaxWidth().padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        {
                            // The order is rebuilt from the current texts and lines at click time,
                            // so unsaved edits are included.
                            save(currentOrder(order, texts.value, lines.value))
                        },
                        Modifier.weight(1f),
                        enabled = invalidLines.isEmpty() && texts.value["customerName"].orEmpty().isNotBlank() && texts.value["defect"].orEmpty().isNotBlank()
                    ) { Text("Salvar") }
                    // Charging is offered only while the status is one of approved, repair,
                    // waiting_parts or ready, and only when the order is not tied to a quote. It
                    // is enabled only with at least one line and no invalid quantity.
                    if (charge != null && !hasQuote && texts.value["status"] in setOf("approved", "repair", "waiting_parts", "ready")) {
                        OutlinedButton(
                            { charge(currentOrder(order, texts.value, lines.value)) },
                            Modifier.weight(1f),
                            enabled = invalidLines.isEmpty() && lines.value.isNotEmpty()
                        ) { Text("Cobrar") }
                    }
                }
            }
        }
    }
    // The value of mode selects the picker: "customer", "product", or empty for none. Both the
    // dismiss action and the Concluir button reset it to empty.
    if (mode.isNotEmpty()) {
        Dialog({ mode = "" }, DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.widthIn(max = 720.dp).fillMaxWidth().fillMaxHeight(.9f).imePadding().padding(12.dp), shape = MaterialTheme.shapes.large) {
                Column(Modifier.padding(14.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (mode == "customer") "Selecionar cliente" else "Adicionar itens",
                            Modifier.weight(1f),
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Bold
                        )
                        TextButton({ mode = "" }) { Text("Concluir") }
                    }
                    // Each picker keeps its own query, and both are remembered without a key, so a
                    // search survives closing and reopening its picker.
                    val query = if (mode == "customer") searchCustomer else searchProduct
                    OutlinedTextField(
                        query,
                        { if (mode == "customer") searchCustomer = it else searchProduct = it },
                        Modifier.fillMaxWidth(),
                        label = { Text("Buscar") },
                        singleLine = true
                    )
                    LazyColumn(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        if (mode == "customer") {
                            // Name, phone and document are joined and passed through
                            // normalizedSearch, as is the query, so a match in any of the three
                            // fields counts.
                            val matches = customers.filter {
                                normalizedSearch("${it.name} ${it.phone} ${it.document}").contains(normalizedSearch(query))
                            }
                            item {
                                // The count covers every match, while the list below renders at
                                // most the first 100.
                                Text("${matches.size} cliente(s). Refine a busca para localizar mais rápido.", style = MaterialTheme.typography.bodySmall)
                            }
                            items(matches.take(100), key = { it.id }) { contact ->
                                OutlinedButton(
                                    onClick = {
                                        texts.value = texts.value + mapOf(
                                            "customerId" to contact.id,
                                            "customerName" to contact.name,
                                            "customerPhone" to contact.phone,
                                            "customerDocument" to contact.document
                                        )
                                        mode = ""
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) { Text(contact.name) }
                            }
                        } else {
                            // For example, a product with three variants of which two are active
                            // yields two entries built by selectVariant. A product with no
                            // variants array, or none active, is offered as itself.
                            val matches = products.filter { it.active }.flatMap { product ->
                                // Each active variant is offered as its own entry; products without one stay as they are
                                val variants = JSONObject(product.rawJson).optJSONArray("variants")
                                (0 until (variants?.length() ?: 0)).mapNotNull { index ->
                                    variants?.optJSONObject(index)?.takeIf { variantActive(it) }?.let { product.selectVariant(it, index) }
                                }.ifEmpty { listOf(product) }
                            }.filter {
                                // Active is checked again after the variant expansion, on the
                                // entries that selectVariant produced.
                                it.active && normalizedSearch("${it.name} ${it.sku} ${it.barcode}").contains(normalizedSearch(query))
                            }
                            item {
                                Text("${matches.size} item(ns). Toque em vários para adicionar; depois ajuste as quantidades.", style = MaterialTheme.typography.bodySmall)
                            }
                            // The picker stays open after a tap, so several items can be added in
                            // one visit.
                            items(matches.take(100), key = { it.id }) { product ->
                                OutlinedButton(
                                    onClick = {
                                        if (lines.value.none { it.product.id == product.id }) {
                                            // New lines start at quantity 1.0. Tapping a product
                                            // that is already present does nothing, which keeps
                                            // product ids unique among the lines.
                                            lines.value = lines.value + MobileQuoteLine(product, 1.0)
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) { Text(product.name) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Merges the dialog's edits into the order's JSON: every edited field is stored as a trimmed
 * string (for example " 30 " in warrantyDays becomes "30"), and "items" is replaced with the
 * serialized lines. A new MobileServiceOrder is then parsed from the resulting text.
 */
private fun currentOrder(order: MobileServiceOrder, values: Map<String, String>, lines: List<MobileQuoteLine>): MobileServiceOrder {
    val data = order.data
    values.forEach { (key, value) -> data.put(key, value.trim()) }
    // The item array is rebuilt from scratch, so removed lines disappear from the saved JSON
    // instead of lingering from the original items.
    data.put("items", JSONArray().apply { lines.forEach { put(it.toJson()) } })
    return MobileServiceOrder(data.toString())
}
