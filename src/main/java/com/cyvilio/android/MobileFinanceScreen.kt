/*
 * Shows a Compose finance screen of receivables and payables taken from the app state, narrowed by
 * source, scope, status and search text kept in remembered local state. Entries are first split by
 * source ("reminders" or "accounts") and then filtered into visible; the credit view groups them
 * per customer, and the other views show one card per entry. Tapping a group or a card sets
 * selectedPerson or selectedDetail, which opens FinanceDetailDialog with its PDF save and share
 * actions. Settling goes through a confirmation AlertDialog before the caller's onSettle runs, and
 * editing, settling and creating are offered only with "finance.manage" or "*" permission.
 */
package com.cyvilio.android

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * The callbacks carry the actual work; the screen never changes an entry itself. onSettle runs
 * only from the confirmation dialog, and onEdit only reaches the detail dialog when the user may
 * edit.
 */
@Composable
fun MobileFinanceScreen(
    ui: AppUiState,
    modifier: Modifier,
    onRefresh: () -> Unit,
    onCreate: () -> Unit,
    onEdit: (FinanceSummary) -> Unit,
    onSettle: (FinanceSummary) -> Unit,
) {
    // The search text typed in the field; it starts empty, and the clear button resets it to
    // empty.
    var search by remember { mutableStateOf("") }
    // The scope chosen in the first chip row: "credit", "payable", "all" or "reminders"; it also
    // picks which source is read and how the list is laid out.
    var viewMode by remember { mutableStateOf("credit") }
    // The status chosen in the second chip row: "open", "late", "paid" or "all"; any other value
    // lets every entry through.
    var status by remember { mutableStateOf("open") }
    var selectedPerson by remember { mutableStateOf<String?>(null) }
    // selectedPerson holds the customerKey of a tapped group and selectedDetail holds the id of a
    // tapped entry; dismissing the dialog clears both, so at most one drives detailRows at a time.
    var selectedDetail by remember { mutableStateOf<String?>(null) }
    // Holds the entry waiting for a settle confirmation; while it is non-null the AlertDialog at
    // the end is shown.
    var confirm by remember { mutableStateOf<FinanceSummary?>(null) }

    val isReminders = viewMode == "reminders"
    val allEntries = ui.financeEntries
    // "reminders" reads only reminder-sourced entries; every other mode reads only "accounts"
    // entries, so the "all" scope still leaves reminders out.
    val financeEntries = if (isReminders) allEntries.filter { it.source == "reminders" } else allEntries.filter { it.source == "accounts" }

    // Feeds the totals card, so the totals ignore the scope, status and search filters and change
    // only with the source.
    val receivables = financeEntries.filter { isReceivable(it) && !isCancelled(it) }

    // Keyed on the list and the three filters so the filtering is redone only when one of them
    // changes; the keys are compared with equals, so a new list holding the same entries keeps the
    // cached result.
    val visible = remember(financeEntries, search, viewMode, status) {
        financeEntries.filter { item ->
            val scopeOk = when (viewMode) {
                "credit" -> isReceivable(item)
                "payable" -> !isReceivable(item)
                else -> true
            }
            val remaining = item.remainingCents
            // Only "all" keeps cancelled entries. For example, an uncancelled entry with 2500
            // cents remaining counts as "open", and one with 0 remaining counts as "paid".
            val statusOk = when (status) {
                "late" -> isOverdue(item) && !isCancelled(item)
                "open" -> remaining > 0L && !isCancelled(item)
                "paid" -> remaining == 0L && !isCancelled(item)
                else -> true
            }
            // An entry is shown only when it passes all three tests; "all" and "reminders" scopes
            // accept every entry, so for them only status and search decide.
            scopeOk && statusOk && matches(item, search)
        }
    }

    // The wildcard "*" grants the same rights as "finance.manage".
    val canEdit = ui.permissions.contains("finance.manage") || ui.permissions.contains("*")
    val detailPresented = selectedPerson != null || selectedDetail != null

    // Detail rows come from the source-filtered list and not from visible, so a customer's dialog
    // lists every receivable installment even when status or search would hide some of them.
    val detailRows = when {
        selectedPerson != null -> financeEntries.filter {
            it.customerKey == selectedPerson && isReceivable(it)
        }
        // A matching id yields the single tapped entry; if a refresh removes it, the list is empty
        // and the dialog shows its fallback title.
        selectedDetail != null -> financeEntries.filter { it.id == selectedDetail }
        else -> emptyList()
    }

    // imePadding keeps the search field and the last items above the soft keyboard.
    LazyColumn(
        modifier = modifier.fillMaxSize().imePadding().padding(horizontal = 12.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Fiado e contas",
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Cliente, parcelas e saldo em um só lugar",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Disabled while ui.loading is set, so a refresh cannot be started again before
                // the current one finishes.
                TextButton(onClick = onRefresh, enabled = !ui.loading) {
                    Text("Atualizar")
                }
            }
        }
        item {
            FinanceTotals(receivables)
        }
        item {
            // A blank sync time reads as still waiting for the Cloud; a non-blank financeSyncError
            // adds a line in the error colour.
            val sync = ui.financeSyncedAt
            Text(
                "Última consulta: ${if (sync.isBlank()) "aguardando Cloud" else sync} · Atualiza enquanto esta tela estiver aberta",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (!ui.financeSyncError.isBlank()) {
                Text("Sem atualização: ${ui.financeSyncError}", color = MaterialTheme.colorScheme.error)
            }
        }
        item {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                label = { Text("Buscar cliente, não fiscal, documento ou telefone") },
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    if (search.isNotEmpty()) {
                        // Shown only while there is text, and it empties the search, which
                        // refilters visible.
                        TextButton(onClick = { search = "" }) { Text("Limpar") }
                    }
                },
                singleLine = true,
            )
        }
        item {
            FinanceFilters(
                options = listOf("credit" to "Clientes / fiado", "payable" to "A pagar", "all" to "Todas", "reminders" to "Lembretes"),
                selected = viewMode,
                onSelect = { viewMode = it },
            )
        }
        item {
            FinanceFilters(
                options = listOf("open" to "Em aberto", "late" to "Vencidas", "paid" to "Quitadas", "all" to "Histórico"),
                selected = status,
                onSelect = { status = it },
            )
        }
        // The count includes cancelled entries while the balance leaves them out; with three
        // visible entries, one of them cancelled, it reads "3 conta(s)" and sums only the other
        // two.
        item {
            Text(
                "${visible.size} conta(s) • Saldo ${mobileMoney(visible.filter { !isCancelled(it) }.sumOf { it.remainingCents })}",
                fontWeight = FontWeight.Bold,
            )
        }

        if (viewMode == "credit") {
            // Groups by customerKey, with the largest uncancelled balance first and ties broken by
            // ascending key; groups of 5000 and 12000 cents remaining list as 12000 then 5000. The
            // group key is unique, so it is safe as a lazy key.
            items(
                visible.groupBy { it.customerKey }.entries.sortedWith(
                    compareByDescending<Map.Entry<String, List<FinanceSummary>>> { entry -> entry.value.filter { !isCancelled(it) }.sumOf { it.remainingCents } }
                        .thenBy { it.key },
                ),
                key = { it.key },
            ) { group ->
                val customerName = group.value.firstOrNull()?.customerName.orEmpty()
                // The name comes from the group's first entry, so a blank name there shows
                // "Cliente manual" even if a later entry has one.
                val display = if (customerName.isBlank()) "Cliente manual" else customerName
                // Remaining, total and paid sums all skip cancelled entries, while the installment
                // count in the phone line counts all of them.
                val openRemaining = group.value.filter { !isCancelled(it) }.sumOf { it.remainingCents }
                val total = group.value.filter { !isCancelled(it) }.sumOf { it.amountCents }
                val paid = group.value.filter { !isCancelled(it) }.sumOf { it.paidCents }

                OutlinedCard(
                    onClick = { selectedPerson = group.key },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(display, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                                Text("${group.value.firstOrNull()?.customerPhone.orEmpty()} • ${group.value.size} parcela(s)")
                                Text("Total ${mobileMoney(total)} • Recebido ${mobileMoney(paid)}", style = MaterialTheme.typography.bodySmall)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(mobileMoney(openRemaining), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                                Text("saldo", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // A single pending entry is enough to mark the whole customer group as
                        // awaiting the Host.
                        if (group.value.any { it.pendingSync }) {
                            Text("Pagamento solicitado — aguardando Host", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        } else {
            // The key joins source and id so entries from different sources that share an id don't
            // clash as lazy keys.
            items(visible, key = { "${it.source}:${it.id}" }) { item ->
                FinanceEntryCard(entry = item, onClick = {
                    selectedDetail = item.id
                })
            }
        }

        if (visible.isEmpty()) {
            item { Text("Nenhuma conta encontrada.") }
        }
        // Creating is hidden in the reminders mode even for users who may edit.
        if (canEdit && viewMode != "reminders") {
            item {
                OutlinedButton(
                    onClick = onCreate,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    Text("Nova conta")
                }
            }
        }
    }

    if (detailPresented) {
        // Without edit rights onEdit and onSettle are passed as null; with them, settling only
        // stores the entry in confirm, so the confirmation dialog appears above the detail dialog.
        FinanceDetailDialog(
            rows = detailRows,
            company = ui.companyName,
            onDismiss = {
                selectedPerson = null
                selectedDetail = null
            },
            onRefresh = onRefresh,
            onEdit = if (canEdit) onEdit else null,
            onSettle = if (canEdit) {
                { entry: FinanceSummary -> confirm = entry }
            } else null,
        )
    }

    // confirm is cleared before onSettle runs, so the dialog closes and one tap makes a single
    // request. The body falls back to the title when the customer name is blank.
    confirm?.let { item ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                Button(onClick = { confirm = null; onSettle(item) }) {
                    Text("Confirmar")
                }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancelar") } },
            title = { Text(if (isReceivable(item)) "Confirmar recebimento" else "Confirmar pagamento") },
            text = {
                Text(
                    "${if (item.customerName.isBlank()) item.title else item.customerName}\n${mobileMoney(item.remainingCents)}\nA solicitação será enviada ao Host e ficará identificada até a confirmação.",
                )
            },
        )
    }
}

@Composable
private fun FinanceFilters(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each pair is the stored value and its label; a chip is shown selected when its value
        // equals selected, and a tap passes the value back up.
        for ((value, label) in options) {
            FilterChip(
                selected = selected == value,
                onClick = { onSelect(value) },
                label = { Text(label) },
            )
        }
    }
}

/**
 * Sums remaining, total and paid over the rows passed in; the screen passes the source's
 * receivables and the detail dialog passes its own rows.
 */
@Composable
private fun FinanceTotals(rows: List<FinanceSummary>) {
    val active = rows.filter { !isCancelled(it) }
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // An empty list or any receivable among the active rows gives the "receive" label;
            // "pay" appears only when every active row is a payable.
            Text(
                if (active.isEmpty() || active.any { isReceivable(it) }) "SALDO A RECEBER" else "SALDO A PAGAR",
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                mobileMoney(active.sumOf { it.remainingCents }),
                fontSize = 29.sp,
                fontWeight = FontWeight.Bold,
            )
            Text("Total: ${mobileMoney(active.sumOf { it.amountCents })} • Recebido: ${mobileMoney(active.sumOf { it.paidCents })}")
            // Overdue installments are counted among the uncancelled rows only, and their line is
            // left out when there are none.
            val overdue = active.filter { isOverdue(it) }
            if (overdue.isNotEmpty()) {
                Text("Vencido: ${mobileMoney(overdue.sumOf { it.remainingCents })} em ${overdue.size} parcela(s)")
            }
        }
    }
}

/**
 * Draws one entry as a clickable card; the screen and possibly other callers in the package use
 * it.
 */
@Composable
internal fun FinanceEntryCard(entry: FinanceSummary, onClick: () -> Unit) {
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // A blank customer name puts the title in the headline; otherwise the title moves to a
            // smaller second line.
            Text(
                if (entry.customerName.isBlank()) entry.title else entry.customerName,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            if (!entry.customerName.isBlank()) {
                Text(entry.title, style = MaterialTheme.typography.bodySmall)
            }
            Text("${entry.debtType} • Parcela ${entry.installmentNumber}/${entry.installmentCount} • ${mobileDate(entry.dueAt)}")
            if (!entry.documentNumber.isBlank()) {
                Text("Venda / documento: ${entry.documentNumber}")
            }
            Text(
                "Valor ${mobileMoney(entry.amountCents)} • Recebido ${mobileMoney(entry.paidCents)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // A cancelled entry shows "Cancelada" in place of its balance, and the colour turns to
            // the error colour whenever the entry is overdue.
            Text(
                if (isCancelled(entry)) "Cancelada" else "Saldo ${mobileMoney(entry.remainingCents)}",
                color = if (isOverdue(entry)) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
            if (entry.pendingSync) {
                Text("Aguardando confirmação do Host", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Shows the selected rows full-size with totals, installments and actions to save or share a PDF
 * and to refresh. Results from the PDF functions are shown as message inside the list.
 */
@Composable
private fun FinanceDetailDialog(
    rows: List<FinanceSummary>,
    company: String,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onEdit: ((FinanceSummary) -> Unit)?,
    onSettle: ((FinanceSummary) -> Unit)?,
) {
    val context = LocalContext.current
    // This scope belongs to the dialog's composition and is cancelled when the dialog leaves the
    // screen.
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    // The launcher asks the system to create a PDF document; a null Uri means the user backed out,
    // and nothing is written.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                // The text returned by saveFinancePdf becomes the message shown below the
                // installments.
                message = saveFinancePdf(context, company, rows, uri)
            }
        }
    }

    // usePlatformDefaultWidth is turned off so the Surface's own width limit of 840 dp and its 96%
    // height apply in place of the platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier
                .widthIn(max = 840.dp)
                .fillMaxWidth()
                .fillMaxHeight(0.96f)
                .imePadding()
                .padding(8.dp),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // A blank first-row name gives "Detalhes da conta", and an empty rows list
                        // gives "Conta atualizada".
                        Text(
                            rows.firstOrNull()?.customerName?.ifBlank { "Detalhes da conta" } ?: "Conta atualizada",
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "${rows.size} parcela(s) • ${rows.firstOrNull()?.customerPhone ?: ""}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    TextButton(onClick = onDismiss) { Text("Fechar") }
                }
                LazyColumn(
                    modifier = Modifier.weight(1f).padding(horizontal = 14.dp),
                    contentPadding = PaddingValues(bottom = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    item { FinanceTotals(rows) }
                    // Installments are ordered by due date, then by installment number; two with
                    // the same due date and numbers 2 and 1 list as 1 then 2.
                    val sorted = rows.sortedWith(compareBy<FinanceSummary> { it.dueAt }.thenBy { it.installmentNumber })
                    // FinanceSummaryItem is the fuller row: without edit permission onEdit is null
                    // and no button shows; settling needs an open, non-cancelled balance, and linked
                    // credit sales, reminders and entries still waiting for the Host get a notice
                    // instead, which prevents a second request for the same entry.
                    val summaryItem = FinanceSummaryItem(sorted, onEdit, onSettle)
                    // The same source-and-id key as on the main list; each item calls summaryItem
                    // with its lazy item scope and index into sorted.
                    items(sorted.size, key = { "${sorted[it].source}:${sorted[it].id}" }) { index ->
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { summaryItem(this@items, index) }
                    }
                    // The message row appears only after a save or share has set non-blank text.
                    if (!message.isBlank()) {
                        item { Text(message, color = MaterialTheme.colorScheme.primary) }
                    }
                    item { Spacer(Modifier.height(4.dp)) }
                }
                HorizontalDivider()
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The suggested file name is only a default that the user can change in
                        // the system file picker.
                        OutlinedButton(
                            onClick = { save.launch("Extrato-Exemplo.pdf") },
                            modifier = Modifier.weight(1f),
                        ) { Text("Salvar PDF") }
                        Button(
                            onClick = {
                                scope.launch {
                                    // Sharing builds the PDF from the same rows and company name,
                                    // and the returned text replaces any earlier message.
                                    message = shareFinancePdf(context, company, rows)
                                }
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text("Compartilhar") }
                    }
                    // Calls the screen's refresh; the rows are derived from ui.financeEntries, so
                    // the dialog updates when new data arrives.
                    TextButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) {
                        Text("Atualizar")
                    }
                }
            }
        }
    }
}
