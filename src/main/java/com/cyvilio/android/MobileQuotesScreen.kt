/*
 * Renders quotes in Compose: a dialog collects a title, a validity date, an optional customer and
 * a draft-or-pending choice for a new quote, and a screen lists saved quotes filtered by status,
 * with share, approve, reopen, PDF and publication actions. The dialog keeps its form in local
 * state and only reports it through its onSave callback. The screen reads quotes from AppUiState
 * and sends every change through MainViewModel. Quote cards and the cancel confirmation dialog
 * share one state holder, and every amount is shown from cents through quoteMoney.
 */
package com.cyvilio.android

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

internal val quoteInk = Color(0xFF082E46)
internal val quoteBlue = Color(0xFF0969C6)
internal val quoteGreen = Color(0xFF008D67)
internal val quoteMuted = Color(0xFF597487)

/**
 * Turns cents into currency units and formats them with a pt-BR currency formatter, so 12345
 * becomes 123.45 in that format; a new formatter is built on each call.
 */
internal fun quoteMoney(cents: Long): String =
  NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(cents / 100.0)

/**
 * All form state is held with remember, so it survives recomposition and starts fresh each time
 * the dialog enters composition. onSave receives the chosen contact (null when none is picked),
 * the raw title and due-date text, and true only when the status is "analysis". Dismissing never
 * calls onSave.
 */
@Composable
fun MobileQuoteCreateDialog(
  customers: List<BusinessContact>,
  totalCents: Long,
  onDismiss: () -> Unit,
  onSave: (BusinessContact?, String, String, Boolean) -> Unit,
) {
  var title by remember { mutableStateOf("Orçamento") }
  // Defaults to today plus 15 days, as ISO yyyy-MM-dd text.
  var dueDate by remember { mutableStateOf(LocalDate.now().plusDays(15).toString()) }
  var search by remember { mutableStateOf("") }
  var selectedContact by remember { mutableStateOf<BusinessContact?>(null) }
  // Only the two option buttons change this, and each sets either "draft" or "analysis".
  var status by remember { mutableStateOf("analysis") }
  // A blank date counts as valid, so a quote can be saved without a validity. Otherwise
  // LocalDate.parse must succeed, so partial input such as seven typed characters fails and
  // disables saving.
  val dateValid = dueDate.isBlank() || runCatching { LocalDate.parse(dueDate) }.isSuccess
  // Recomputed only when customers or search change. Name and email match case-insensitively and
  // phone and document case-sensitively, all as substrings, and at most 8 matches are kept. An
  // empty search matches everyone, but the list only appears once search is non-blank.
  val filtered = remember(customers, search) {
    customers.filter { contact ->
      contact.name.contains(search, ignoreCase = true) ||
        contact.phone.contains(search) || contact.email.contains(search, ignoreCase = true) ||
        contact.document.contains(search)
    }.take(8)
  }
  AlertDialog(
    onDismissRequest = onDismiss,
    icon = { Text("🧾", fontSize = 24.sp) },
    title = {
      Column {
        Text("Salvar orçamento", fontWeight = FontWeight.Black, color = quoteInk)
        Text("${quoteMoney(totalCents)} · nenhuma venda será registrada", fontSize = 12.sp, color = quoteMuted)
      }
    },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // The title is capped at 100 characters, and the confirm button stays disabled while it is
        // blank.
        OutlinedTextField(title, { title = it.take(100) }, Modifier.fillMaxWidth(),
          label = { Text("Título") }, singleLine = true)
        // Capped at 10 characters, exactly the length of yyyy-MM-dd.
        OutlinedTextField(dueDate, { dueDate = it.take(10) },
          Modifier.fillMaxWidth(), label = { Text("Validade (AAAA-MM-DD)") }, singleLine = true)
        if (!dateValid) Text("Use a data no formato AAAA-MM-DD.", color = Color(0xFFA93640), fontSize = 11.sp)
        // Copied into a local val so the null check smart-casts; a delegated state property cannot
        // be smart-cast.
        val chosen = selectedContact
        if (chosen != null) {
          Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF9F3))) {
            Row(Modifier.fillMaxWidth().padding(10.dp), Arrangement.SpaceBetween, Alignment.Top) {
              Column {
                Text(chosen.name, fontWeight = FontWeight.Bold, color = quoteInk)
                Text(chosen.phone.ifBlank { chosen.email }, fontSize = 11.sp, color = quoteMuted)
              }
              // Clearing search together with the contact reopens an empty search field instead of
              // the previous results.
              TextButton({ selectedContact = null; search = "" }) { Text("Trocar") }
            }
          }
        } else {
          OutlinedTextField(search, { search = it.take(80) }, Modifier.fillMaxWidth(),
            singleLine = true, label = { Text("Buscar cliente pendente") })
          // heightIn bounds the nested lazy list inside the dialog. Items are keyed by contact id,
          // so ids must be unique among the filtered contacts.
          if (search.isNotBlank()) LazyColumn(Modifier.heightIn(max = 164.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(filtered, key = { it.id }) { contact ->
              Card(Modifier.clickable { selectedContact = contact },
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, Color(0xFFD5DFEA))) {
                Column(Modifier.padding(9.dp)) {
                  Text(contact.name, fontWeight = FontWeight.Bold, color = quoteInk)
                  // Blank phone or email is dropped before joining, so a contact with only an
                  // email shows no stray separator.
                  Text(listOf(contact.phone, contact.email).filter { it.isNotBlank() }.joinToString(" · "),
                    fontSize = 11.sp, color = quoteMuted)
                }
              }
            }
          }
        }
        Text("Como deseja salvar?", fontWeight = FontWeight.Black, fontSize = 12.sp, color = quoteInk)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp),
          verticalAlignment = Alignment.Top) {
          // The selected option is drawn as a filled Button and the other as an outlined one. Both
          // branches set the same status, and the weights 1 and 1.45 keep the row layout stable
          // when the selection changes.
          if (status == "draft") Button({ status = "draft" }, Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 7.dp)) { Text("Rascunho", fontSize = 11.sp) }
          else OutlinedButton({ status = "draft" }, Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 7.dp)) { Text("Rascunho", fontSize = 11.sp) }
          if (status == "analysis") Button({ status = "analysis" }, Modifier.weight(1.45f),
            colors = ButtonDefaults.buttonColors(containerColor = quoteGreen),
            contentPadding = PaddingValues(horizontal = 7.dp)) { Text("Enviar pendente", fontSize = 11.sp) }
          else OutlinedButton({ status = "analysis" }, Modifier.weight(1.45f),
            contentPadding = PaddingValues(horizontal = 7.dp)) { Text("Enviar pendente", fontSize = 11.sp) }
        }
        Card(colors = CardDefaults.cardColors(containerColor =
          if (status == "analysis") Color(0xFFEAF9F3) else Color(0xFFF2F7FA))) {
          Text(if (status == "analysis")
            "Fica pendente para o cliente ou responsável aprovar. Depois pode ser cobrado no caixa."
          else "Fica em rascunho para revisar antes de enviar ao cliente.",
            Modifier.fillMaxWidth().padding(10.dp), fontSize = 11.sp, color = quoteMuted, lineHeight = 16.sp)
        }
        Text("Salvar o orçamento limpa o carrinho, mas não cria venda, não baixa estoque e não movimenta o caixa.",
          fontSize = 11.sp, color = quoteMuted, lineHeight = 16.sp)
      }
    },
    confirmButton = {
      Button({ onSave(selectedContact, title, dueDate, status == "analysis") },
        enabled = title.isNotBlank() && dateValid,
        colors = ButtonDefaults.buttonColors(containerColor = quoteGreen)) {
        Text(if (status == "analysis") "Salvar pendente" else "Salvar rascunho", fontWeight = FontWeight.Black)
      }
    },
    dismissButton = { TextButton(onDismiss) { Text("Lançar venda agora") } },
  )
}

/**
 * Filter, message and cancel-selection state live here with remember, and the quote list comes
 * from ui on each recomposition.
 */
@Composable
fun MobileQuotesScreen(
  vm: MainViewModel, ui: AppUiState, modifier: Modifier, onNavigate: (String) -> Unit,
) {
  val context = LocalContext.current
  // Holds one of "open", "closed" or "all", set by the header buttons.
  var statusFilter by remember { mutableStateOf("open") }
  // QuoteCardContent's cancel button sets the same state the confirmation dialog below reads.
  val cancelTarget = remember { mutableStateOf<MobileQuote?>(null) }
  // A delegated view of cancelTarget, so a write through either one shows or hides the
  // confirmation dialog at the end.
  var selectedQuote by cancelTarget
  var message by remember { mutableStateOf("") }
  // Passed into the card content and the save-to-downloads action, so they can set the text shown
  // in the header.
  val pdfMessage = remember { mutableStateOf<String?>(null) }
  // Not remembered, so it is recomputed on every recomposition. "open" drops paid and cancelled
  // quotes, "closed" keeps only those, and any other value keeps every quote.
  val visibleQuotes = ui.quotes.filter { quote ->
    when (statusFilter) {
      "open" -> quote.status !in setOf("paid", "cancelled")
      "closed" -> quote.status in setOf("paid", "cancelled")
      else -> true
    }
  }
  LazyColumn(modifier.background(Color(0xFFF4FAFD)), contentPadding = PaddingValues(14.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp)) {
    item {
      Text("Orçamentos", fontSize = 27.sp, fontWeight = FontWeight.Black, color = quoteInk)
      Text("Rascunhos e pendentes ficam separados das vendas. Só movimentam caixa e estoque quando forem cobrados.",
        fontSize = 12.sp, color = quoteMuted)
      Spacer(Modifier.height(10.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        listOf("open" to "Em aberto", "closed" to "Concluídos", "all" to "Todos").forEach { (key, label) ->
          if (statusFilter == key) Button({ statusFilter = key }, colors = ButtonDefaults.buttonColors(containerColor = quoteBlue),
            contentPadding = PaddingValues(horizontal = 10.dp)) { Text(label, fontSize = 11.sp) }
          else OutlinedButton({ statusFilter = key }, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(label, fontSize = 11.sp) }
        }
      }
      if (message.isNotBlank()) Text(message, color = quoteGreen, fontSize = 11.sp, modifier = Modifier.padding(top = 7.dp))
      pdfMessage.value?.let { Text(it, color = quoteGreen, fontSize = 11.sp) }
    }
    // Shown in place of the cards when the current filter leaves nothing.
    if (visibleQuotes.isEmpty()) item {
      Card(colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFD5DFEA))) {
        Column(Modifier.fillMaxWidth().padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
          Text("Nenhum orçamento nesta lista.", color = quoteMuted, textAlign = TextAlign.Center, lineHeight = 22.sp)
        }
      }
    }
    // Cards are keyed by quote id. remember(quote.id) gives each card its own Boolean state, which
    // is created again only when the id changes.
    items(visibleQuotes, key = { it.id }) { quote ->
      Card(colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFD5DFEA))) {
        // The fuller card: number, customer, total and status, the lines, print, send, the
        // commercial text, the link, submit, back to draft, the sale at the POS and cancel.
        QuoteCardContent(quote, remember(quote.id) { mutableStateOf(false) }, context, ui, vm, onNavigate, pdfMessage, cancelTarget)
        Column(Modifier.fillMaxWidth().padding(start = 13.dp, end = 13.dp, bottom = 13.dp)) {
          Text(quote.displayTitle, fontWeight = FontWeight.Black, color = quoteInk)
          Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            Text("${quoteMoney(quote.totalCents)} · ${quote.items.size} item(ns) · ${quote.validityDays} dias",
              fontSize = 11.sp, color = quoteMuted, modifier = Modifier.weight(1f))
            Text(quote.createdLabel, fontSize = 10.sp, color = quoteMuted)
          }
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Opens a plain-text chooser with the quote number as subject and shareText as body.
            // Any exception from startActivity is caught and reported in message instead of
            // crashing.
            OutlinedButton({
              runCatching {
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                  .setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Orçamento ${quote.number}")
                  .putExtra(Intent.EXTRA_TEXT, quote.shareText), "Compartilhar orçamento"))
              }.onFailure { message = "Nenhum app disponível para compartilhar este orçamento." }
            }, Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 5.dp)) { Text("Enviar/copiar", fontSize = 10.sp) }
            // Open quotes offer approve-and-charge, while paid or cancelled ones offer reopening,
            // which sets the status to "approved".
            if (quote.status !in setOf("paid", "cancelled")) Button({
              // The result is handed to statusMessage together with onNavigate and a setter for
              // message, which decide what to show or where to go.
              val result = vm.approveQuoteAndCreateReceivable(quote, ui.customers)
              statusMessage(result, onNavigate) { message = it }
            }, Modifier.weight(1.1f), colors = ButtonDefaults.buttonColors(containerColor = quoteGreen),
              contentPadding = PaddingValues(horizontal = 5.dp)) { Text("Aprovar/cobrar", fontSize = 10.sp) }
            else Button({ vm.changeQuoteStatus(quote, "approved").also { message = "Orçamento reaberto" } },
              Modifier.weight(1.1f), colors = ButtonDefaults.buttonColors(containerColor = quoteBlue),
              contentPadding = PaddingValues(horizontal = 5.dp)) { Text("Reabrir", fontSize = 10.sp) }
          }
          // The PDF and publication actions of the quote pieces.
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // The actions are values passed as onClick, each built from a layout scope, the
            // context, the quote, ui and vm.
            OutlinedButton(ShareWhatsAppAction(this, context, quote, ui, vm), Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 5.dp)) { Text("WhatsApp", fontSize = 10.sp) }
            OutlinedButton(SaveDownloadsAction(this, context, quote, ui, pdfMessage, vm), Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 5.dp)) { Text("Salvar PDF", fontSize = 10.sp) }
            OutlinedButton(SharePdfAction(this@Column, context, quote, ui, vm), Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 5.dp)) { Text("PDF · outros", fontSize = 10.sp) }
          }
          // The retry button is shown only while publishError is non-blank.
          if (quote.publishError.isNotBlank()) TextButton(MobileQuotesRetryPublish(vm, quote)) { Text("Reenviar publicação", fontSize = 11.sp) }
        }
      }
    }
  }
  // Shown while a quote is selected for cancellation. Confirming clears the selection before
  // setting the status to "cancelled", and dismissing or pressing Voltar clears it without any
  // change.
  selectedQuote?.let { quote -> AlertDialog(
    onDismissRequest = { selectedQuote = null },
    title = { Text("Cancelar ${quote.number}?") }, text = {
      Text("O orçamento será marcado como cancelado. Ele aparecerá nos relatórios como inativo, sem comunicar QTDs e sem mudar saldo ou estoque.")
    }, confirmButton = {
      Button({ selectedQuote = null; vm.changeQuoteStatus(quote, "cancelled") },
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFA93640))) { Text("Cancelar orçamento") }
    }, dismissButton = { TextButton({ selectedQuote = null }) { Text("Voltar") } },
  ) }
}
