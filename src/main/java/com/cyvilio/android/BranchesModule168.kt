/*
 * Lets an admin manage linked partner stores: list and answer link invites, browse a partner's
 * catalog or debt summary, copy selected records, request stock transfers and move transfers
 * through their states. Every server call goes through vm.native168 with an action name and a
 * JSONObject payload. The overview (links, transfers, tenant id) loads when the account changes
 * and again after each successful write. Catalog or debt rows load in a separate debounced effect
 * keyed on partner, search, page, section and tab. Writes go one at a time through mutate, and
 * TransferRequest168 turns selected catalog rows into validated transfer lines.
 */
package com.cyvilio.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a key for a variant from the first non-blank of id (or localId when id is blank), sku or
 * barcode, and falls back to the name. The prefix keeps values from different fields apart, so
 * {"sku":"A1"} gives "sku:A1" and cannot match a variant whose barcode is "A1".
 */
fun branchVariantKey168(row: JSONObject): String =
    row.optString("id").ifBlank { row.optString("localId") }.takeIf { it.isNotBlank() }?.let { "id:$it" }
        ?: row.optString("sku").takeIf { it.isNotBlank() }?.let { "sku:$it" }
        ?: row.optString("barcode").takeIf { it.isNotBlank() }?.let { "barcode:$it" }
        ?: "name:${row.optString("name")}"

/**
 * Maps transfer status codes to Portuguese labels; an unknown code is shown as received.
 */
fun transferState168(value: String): String = when (value) {
    "requested" -> "Solicitada · aguardando origem"
    "in_transit" -> "Em trânsito · aguardando destino"
    "received" -> "Recebida"
    "cancelled" -> "Cancelada"
    else -> value
}

/**
 * Single screen for links, catalog, transfers and debts. The tab state picks which LazyColumn
 * items are emitted, and dialogs for invites, transfer requests and transfer details are drawn
 * after the list.
 */
@Composable
fun BranchesScreen168(vm: MainViewModel, ui: AppUiState, modifier: Modifier) {
    // Used by mutate and by the manual sync button, so their coroutines are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on the account, so switching accounts resets the overview to an empty object until the
    // next load finishes, and drops the previous account's partner, selection, page and catalog rows.
    var overview by remember(ui.activeAccountId) { mutableStateOf(JSONObject()) }
    // Holds whichever response the catalog effect loaded last, catalog rows or debt rows depending
    // on the tab.
    var catalog by remember(ui.activeAccountId) { mutableStateOf(JSONObject()) }
    // The tab survives an account switch. other is the partner tenant id, and blank means no
    // partner is chosen.
    var tab by remember { mutableStateOf("links") }; var other by remember(ui.activeAccountId) { mutableStateOf("") }
    var search by remember { mutableStateOf("") }; var section by remember { mutableStateOf("products") }
    // selected maps a row key to the full row JSON. Products use catalogKey and other sections use
    // sourceMasterId, falling back to id.
    var page by remember(ui.activeAccountId) { mutableStateOf(0) }; var selected by remember(ui.activeAccountId) { mutableStateOf<Map<String, JSONObject>>(emptyMap()) }
    var requesting by remember { mutableStateOf(false) }; var inviting by remember { mutableStateOf(false) }
    // openTransfer is the row object clicked in the list; a refresh does not replace it, so the
    // dialog shows that snapshot until it is closed.
    var openTransfer by remember { mutableStateOf<JSONObject?>(null) }; var error by remember { mutableStateOf("") }
    // busy blocks overlapping writes; loadingCatalog covers only the catalog/debts effect.
    var busy by remember { mutableStateOf(false) }; var loadingCatalog by remember { mutableStateOf(false) }
    // Replaces the overview as a whole; failures propagate to the caller, which sets error.
    suspend fun refresh() { overview = vm.native168("branches.list") }
    // CancellationException is rethrown so an effect cancelled by an account switch is not shown
    // as an error message.
    LaunchedEffect(ui.activeAccountId) { try { refresh() } catch (e: Exception) { if (e is CancellationException) throw e; error = e.message.orEmpty() } }
    // Any key change cancels the running effect and starts a new one. The 300 ms delay therefore
    // works as a debounce: typing "abc" quickly restarts it three times, and only the last run
    // reaches the request.
    LaunchedEffect(other, search, page, section, tab) {
        // Without a partner, or on the links/transfers tabs, nothing loads and catalog keeps its
        // previous content.
        if (other.isBlank() || tab !in setOf("catalog", "debts")) return@LaunchedEffect
        // Cleared before the delay so stale rows from the previous partner or page disappear while
        // the new ones load.
        loadingCatalog = true; catalog = JSONObject()
        // The debts action receives the same query, page and section fields as the catalog. error
        // is cleared only after a successful load.
        try { delay(300); catalog = vm.native168(if (tab == "debts") "branches.debts" else "branches.catalog", JSONObject().put("otherTenant", other).put("query", search).put("page", page).put("section", section)); error = "" }
        catch (e: Exception) { if (e is CancellationException) throw e; error = e.message.orEmpty() } finally { loadingCatalog = false }
    }
    // Runs one write at a time: while busy is set a new call returns at once, so a second tap is
    // dropped. It sends otherTenant plus data, runs done only after the action succeeds and then
    // refreshes. If that refresh fails, error is set even though the action itself went through.
    fun mutate(action: String, data: JSONObject, partner: String = other, done: () -> Unit = {}) {
        if (busy) return; busy = true; error = ""
        scope.launch { try { vm.native168(action, JSONObject().put("otherTenant", partner).put("data", data)); done(); refresh() }
            catch (e: Exception) { if (e is CancellationException) throw e; error = e.message.orEmpty() } finally { busy = false } }
    }
    // The admin check sits after all state and effects, so they are still created and the overview
    // still loads when only the message is shown.
    if (!admin168(ui)) { Text("Entre com PIN administrativo para gerenciar filiais.", modifier = modifier.padding(20.dp)); return }
    // myTenant decides the direction of each link and transfer; active168 feeds the partner chips
    // on the catalog and debts tabs.
    val myTenant = overview.optString("tenantId"); val links = objects168(overview.optJSONArray("links")); val active168 = links.filter { it.optString("status") == "active" }
    LazyColumn(modifier = modifier.fillMaxSize().padding(horizontal = 14.dp), contentPadding = PaddingValues(vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("Filiais e transferências", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium); Text("Cadastros vinculados, estoque separado e registro de cada movimento."); Text("Sua empresa: #" + overview.optString("companyCode"), fontWeight = FontWeight.Bold) }
        // Switching tabs restarts the catalog effect because tab is one of its keys. The sync
        // button reloads only the overview.
        item { Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("links" to "Lojas vinculadas", "catalog" to "Produtos e cadastros", "transfers" to "Transferências", "debts" to "Consultar dívidas").forEach { (key, label) -> FilterChip(selected = tab == key, onClick = { tab = key }, label = { Text(label) }) }; OutlinedButton(onClick = { scope.launch { try { refresh() } catch (e: Exception) { if (e is CancellationException) throw e; error = e.message.orEmpty() } } }) { Text("Sincronizar agora") } } }
        if (error.isNotBlank()) item { Text(error, color = MaterialTheme.colorScheme.error) }
        // The chip appears when either response carries offlineCache.
        if (overview.optBoolean("offlineCache") || catalog.optBoolean("offlineCache")) item { AssistChip(onClick = {}, label = { Text("Dados da última sincronização") }) }
        if (busy || loadingCatalog) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        if (tab == "links") {
            item { Button(onClick = { inviting = true }) { Text("Vincular empresa") }; Text("O administrador da outra loja precisa aceitar. O bloqueio de assinatura permanece individual.", style = MaterialTheme.typography.bodySmall) }
            if (links.isEmpty()) item { EmptyState("Nenhuma filial vinculada") }
            // A link is incoming when this tenant is not the inviter. The name and code shown are
            // then the inviter's, otherwise the invitee's.
            items(links, key = { it.optString("id") }) { link ->
                val status = link.optString("status"); val incoming = link.optString("inviterTenant") != myTenant; val company = if (incoming) link.optString("inviterName") else link.optString("inviteeName")
                // Any status other than "pending" is labelled as an active link.
                OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("${company.ifBlank { "Empresa" }} · #${if (incoming) link.optString("inviterCode") else link.optString("inviteeCode")}", fontWeight = FontWeight.Bold); Text(if (status == "pending") "Convite pendente" else "Vínculo ativo"); if (status == "pending" && incoming) {
                    // Declining uses the same remove action as deleting a link, with the link id
                    // in data. Both calls pass the link's other_tenant as partner instead of the
                    // selected one.
                    Button(onClick = { mutate("branches.accept", JSONObject(), link.optString("other_tenant")) }, enabled = !busy) { Text("Aceitar") }; TextButton(onClick = { mutate("branches.remove", JSONObject().put("linkId", link.optString("id")), link.optString("other_tenant")) }, enabled = !busy) { Text("Recusar") }
                } else { OutlinedButton(onClick = { other = link.optString("other_tenant"); selected = emptyMap(); page = 0; tab = "transfers" }, enabled = status == "active") { Text("Ver transferências") }; TextButton(onClick = { mutate("branches.remove", JSONObject().put("linkId", link.optString("id")), link.optString("other_tenant")) }, enabled = !busy) { Text("Excluir vínculo") } } } }
            }
        }
        if (tab in setOf("catalog", "debts")) {
            // Choosing a partner clears the selection and the page, since keys and paging belong
            // to one partner's catalog.
            item { Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { active168.forEach { link -> val tenant = partnerOf(myTenant, link); FilterChip(selected = other == tenant, onClick = { other = tenant; selected = emptyMap(); page = 0 }, label = { Text(partnerNameOf(myTenant, link)) }) } } }
            if (other.isBlank()) item { EmptyState("Selecione uma filial ativa") } else if (tab == "catalog") {
                // Changing section also clears the selection, because products and other sections
                // build their keys from different fields.
                item { Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("products" to "Produtos e estoque", "customers" to "Clientes", "suppliers" to "Fornecedores").forEach { (key, label) -> FilterChip(selected = section == key, onClick = { section = key; selected = emptyMap(); page = 0 }, label = { Text(label) }) } } }
                // A new search starts again from the first page.
                item { OutlinedTextField(value = search, onValueChange = { search = it; page = 0 }, modifier = Modifier.fillMaxWidth(), label = { Text("Buscar cadastro da filial parceira") }, singleLine = true) }
                // Copy sends only the selected keys and clears the selection on success.
                // Requesting shipment is offered only for products and opens TransferRequest168
                // with the selected row objects.
                if (selected.isNotEmpty()) item { Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) { Button(onClick = { mutate("branches.copy", JSONObject().put("section", section).put("ids", JSONArray(selected.keys.toList()))) { selected = emptyMap() } }, enabled = !busy) { Text("Puxar ${selected.size} cadastro(s)") }; if (section == "products") OutlinedButton(onClick = { requesting = true }, enabled = !busy) { Text("Solicitar envio") } } }
                val rows = objects168(catalog.optJSONArray("rows")); if (rows.isEmpty() && !loadingCatalog) item { EmptyState("Nada encontrado") }
                // The item key must match the key computed inside the item, because selection
                // toggling and the checkbox look rows up by it.
                items(rows, key = { if (section == "products") it.optString("catalogKey") else it.optString("sourceMasterId").ifBlank { it.optString("id") } }) { item ->
                    val key = if (section == "products") item.optString("catalogKey") else item.optString("sourceMasterId").ifBlank { item.optString("id") }
                    // The whole row is stored on selection, so the request dialog later has each
                    // row's variants, stock and unit.
                    OutlinedCard(Modifier.fillMaxWidth().clickable { selected = if (key in selected) selected - key else selected + (key to item) }) {
                        // The checkbox has no handler of its own; clicks on the card toggle it.
                        Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text(item.optString("name"), fontWeight = FontWeight.Bold); if (section == "products") Text("Estoque ${item.optDouble("stock")} ${item.optString("unit")} · ${money(item.optDouble("price"))}") else Text(item.optString("document").ifBlank { item.optString("phone").ifBlank { "Cadastro vinculado" } }) }; Checkbox(checked = key in selected, onCheckedChange = null) }
                    }
                }
                // Next is enabled only when the response sets hasNext, and both buttons stay off
                // while a page is loading.
                item { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { OutlinedButton(onClick = { page-- }, enabled = page > 0 && !loadingCatalog) { Text("Anterior") }; Text("Página ${page + 1}"); OutlinedButton(onClick = { page++ }, enabled = catalog.optBoolean("hasNext") && !loadingCatalog) { Text("Seguinte") } } }
            } else {
                item { Text("Consulta automática dos mesmos cadastros compartilhados. O volume correspondente aparece separado do histórico.", style = MaterialTheme.typography.bodySmall) }
                // Debt rows are keyed by index; each shows the open amount, counts and the largest
                // delay that the response returns.
                val debts = objects168(catalog.optJSONArray("rows")); items(debts.size) { index -> val debt = debts[index]; OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Text(debt.optString("partner") + " · " + money(debt.optDouble("openAmount")), fontWeight = FontWeight.Bold); Text("${debt.optString("jobs")} job(s), ${debt.optString("installments")} parcela(s); maior atraso ${debt.optString("maxDays")} dia(s)"); debt.optString("customers").takeIf { it.isNotBlank() }?.let { Text("Clientes: $it") } } } }
            }
        }
        if (tab == "transfers") {
            // Transfers come from the overview, so this tab needs no partner selection.
            val transfers = objects168(overview.optJSONArray("transfers")); if (transfers.isEmpty()) item { EmptyState("Nenhuma transferência ainda") }
            items(transfers, key = { it.optString("id") }) { item ->
                OutlinedCard(Modifier.fillMaxWidth().clickable { openTransfer = item }) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text(item.optString("number"), fontWeight = FontWeight.Bold); AssistChip(onClick = {}, label = { Text(transferState168(item.optString("status"))) }) }; Text(if (item.optString("sourceTenant") == myTenant) "Saída desta loja para ${item.optString("targetName")}" else "Entrada de ${item.optString("sourceName")}"); Text("${item.optInt("itemCount")} produto(s) · ${item.optString("createdAt")}", style = MaterialTheme.typography.bodySmall); item.optString("note").takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) } } }
            }
        }
    }
    // && binds tighter than ||, so this error dialog appears only while the invite or request
    // dialog is open. Otherwise errors show in the list.
    if (error.isNotBlank() && inviting || error.isNotBlank() && requesting) AlertDialog(onDismissRequest = { error = "" }, confirmButton = { TextButton(onClick = { error = "" }) { Text("Corrigir") } }, title = { Text("Erro") }, text = { Text(error) })
    // Input is stripped to digits, and sending needs at least 5 of them. The code state is created
    // inside the if, so it starts empty each time the dialog opens.
    if (inviting) { var code by remember { mutableStateOf("") }; NativeDialog168("Vincular empresa", { inviting = false }) { OutlinedTextField(value = code, onValueChange = { code = it.filter(Char::isDigit) }, modifier = Modifier.fillMaxWidth(), label = { Text("Código da loja") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)); Button(onClick = { mutate("branches.invite", JSONObject().put("companyCode", code)) { inviting = false } }, enabled = code.length >= 5 && !busy) { Text("Enviar convite") } } }
    // After a successful request the dialog closes, the selection is cleared and the user is moved
    // to the transfers tab.
    if (requesting) TransferRequest168(products = selected.values.toList(), onDismiss = { requesting = false }, onConfirm = { transferId, lines, note -> val data = JSONObject().put("id", transferId).put("items", lines).put("note", note); mutate("branches.request", data) { requesting = false; selected = emptyMap(); tab = "transfers" } })
    // The partner is the tenant on the other side of this transfer, whichever direction it runs.
    openTransfer?.let { transfer ->
        val partner = transfer.optString(if (transfer.optString("sourceTenant") == myTenant) "targetTenant" else "sourceTenant")
        NativeDialog168("Transferência ${transfer.optString("number")}", { openTransfer = null }) {
            Text(transferState168(transfer.optString("status")), fontWeight = FontWeight.Bold); Text(if (transfer.optString("sourceTenant") == myTenant) "Saída desta loja para a loja vinculada" else "Entrada da loja vinculada nesta loja")
            objects168(transfer.optJSONArray("items")).forEach { Text("${it.optString("productName")} · ${it.optDouble("quantity")} ${it.optString("unit")}") }
            // Shows stock before and after for each item, first on the source side and then on the
            // destination side.
            listOf("outgoing" to "Origem", "incoming" to "Destino").forEach { (side, label) -> objects168(transfer.optJSONArray(side)).forEach { Text("$label · ${it.optString("productName")}: ${it.optDouble("before")} → ${it.optDouble("after")}") } }
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            // Only the source can send, and only while the transfer is requested. The revision
            // read from the row is sent with the id.
            if (transfer.optString("status") == "requested" && transfer.optString("sourceTenant") == myTenant) Button(onClick = { mutate("branches.send", JSONObject().put("id", transfer.optString("id")).put("revision", transfer.optInt("revision")), partner) { openTransfer = null } }, enabled = !busy) { Text("Enviar") }
            // Only the destination can receive, and only while the transfer is in transit.
            if (transfer.optString("status") == "in_transit" && transfer.optString("targetTenant") == myTenant) Button(onClick = { mutate("branches.receive", JSONObject().put("id", transfer.optString("id")).put("revision", transfer.optInt("revision")), partner) { openTransfer = null } }, enabled = !busy) { Text("Receber") }
            // Either side can cancel while the transfer is still requested.
            if (transfer.optString("status") == "requested") TextButton(onClick = { mutate("branches.cancel", JSONObject().put("id", transfer.optString("id")).put("revision", transfer.optInt("revision")), partner) { openTransfer = null } }, enabled = !busy) { Text("Cancelar") }
            Text("Registro completo", fontWeight = FontWeight.Bold); objects168(transfer.optJSONArray("events")).forEach { Text("${it.optString("at")} · ${it.optString("operator")}\n${it.optString("action")}", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Returns the link's other tenant; the name is the invitee's when this tenant is the inviter, otherwise the inviter's.
 */
internal fun partnerOf(myTenant: String, link: JSONObject): String = link.optString("other_tenant")
internal fun partnerNameOf(myTenant: String, link: JSONObject): String = link.optString(if (link.optString("inviterTenant") == myTenant) "inviteeName" else "inviterName")

/**
 * One dialog for a stock request. Selected products are flattened into rows, one text field per
 * row holds a quantity, and positive quantities are sent as lines.
 */
@Composable
private fun TransferRequest168(products: List<JSONObject>, onDismiss: () -> Unit, onConfirm: (String, JSONArray, String) -> Unit) {
    // transferId is remembered once per dialog, so repeated confirm taps send the same id. A
    // variant counts as active unless its active field is "0" or "false". For example, variants P
    // (active "1") and M (active false) under "Camiseta" give one row, "Camiseta · P". A product
    // with no active variants gets one row with an empty variantKey. Stock defaults to 0.0 and
    // unit to "UN".
    val transferId = remember { UUID.randomUUID().toString() }; val note = remember { mutableStateOf("") }; val rows = remember(products) { products.flatMap { product -> val variants = objects168(product.optJSONArray("variants")).filter { !it.has("active") || it.optString("active") !in setOf("0", "false") }; if (variants.isEmpty()) listOf(JSONObject().put("catalogKey", product.optString("catalogKey")).put("variantKey", "").put("name", product.optString("name")).put("stock", product.optDouble("stock", 0.0)).put("unit", product.optString("unit", "UN"))) else variants.map { JSONObject().put("catalogKey", product.optString("catalogKey")).put("variantKey", branchVariantKey168(it)).put("name", "${product.optString("name")} · ${it.optString("name")}").put("stock", it.optDouble("stock", 0.0)).put("unit", product.optString("unit", "UN")) } } }
    // Quantities line up with rows by index and start at "0".
    val quantities = remember { mutableStateOf(rows.map { "0" }) }
    // Commas are read as decimal points, so "1,5" becomes 1.5. Text that does not parse, including
    // an empty field, becomes null.
    val values = quantities.value.map { it.replace(',', '.').toDoubleOrNull() }
    val positive = values.any { (it ?: 0.0) > 0 }
    // Every field must parse, be finite and lie between 0 and the row's stock, and UN rows need
    // whole numbers. With stock 3 UN, "2" passes while "2.5" and "4" fail, and a field left empty
    // disables the button.
    val valid = positive && values.mapIndexed { index, value -> value != null && value.isFinite() && value >= 0 && value <= rows[index].optDouble("stock") && (rows[index].optString("unit") != "UN" || value % 1.0 == 0.0) }.all { it }
    // Only rows with a quantity above zero become lines. The preview under each field shows the
    // row's stock minus the entered value.
    NativeDialog168("Solicitar estoque da outra loja", onDismiss) { Text("A origem confere e dá saída. O estoque só entra aqui após confirmar o recebimento."); rows.forEachIndexed { index, row -> Text(row.optString("name"), fontWeight = FontWeight.Bold); OutlinedTextField(value = quantities.value[index], onValueChange = { quantities.value = quantities.value.mapIndexed { i, old -> if (i == index) it else old } }, modifier = Modifier.fillMaxWidth(), label = { Text("Quantidade · disponível ${row.optDouble("stock")}") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)); val value = values[index] ?: 0.0; Text("Origem após envio: ${row.optDouble("stock") - value} ${row.optString("unit")}", style = MaterialTheme.typography.bodySmall) }; OutlinedTextField(value = note.value, onValueChange = { note.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Observação") }); Button(onClick = { val lines = JSONArray(); rows.forEachIndexed { index, row -> val value = values[index] ?: 0.0; if (value > 0) lines.put(JSONObject().put("catalogKey", row.optString("catalogKey")).put("variantKey", row.optString("variantKey")).put("quantity", value)) }; onConfirm(transferId, lines, note.value) }, enabled = valid) { Text("Solicitar transferência") } }
}
