/*
 * Renders one quote as a card: a header with number, customer and total, a status line, an
 * expandable list of lines, and a set of action buttons. Which actions appear depends on the raw
 * `quote.status` string and on `publishError`/`publicUrl`. Actions either call `MainViewModel`
 * methods, pass a document to `ui.runWithCompany`, copy text, open a browser intent, or write one
 * of the caller-owned `MutableState` values so the parent screen reacts. Print, send, copy and
 * open-link each call `vm.recordQuoteEvent` right after launching their action.
 */
package com.cyvilio.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * `detailsOpen`, `localMessage` and `cancelTarget` are held by the caller and only written here.
 * So the expanded state, the validation message and the cancel request outlive recomposition of
 * this card and are visible to the parent.
 */
@Composable
internal fun ColumnScope.QuoteCardContent(
    quote: MobileQuote,
    detailsOpen: MutableState<Boolean>,
    context: Context,
    ui: AppUiState,
    vm: MainViewModel,
    onNavigate: (String) -> Unit,
    localMessage: MutableState<String?>,
    cancelTarget: MutableState<MobileQuote?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(quote.number, color = quoteInk, fontWeight = FontWeight.Black, fontSize = 16.sp)
                // `ifBlank` also catches whitespace-only names, so a name of "  " shows the
                // placeholder too.
                Text(quote.customerName.ifBlank { "Cliente não informado" }, color = quoteMuted, fontSize = 11.sp)
            }
            Text(quote.totalCents.quoteMoney(), color = quoteGreen, fontWeight = FontWeight.Black, fontSize = 17.sp)
        }
        // The label text comes from `statusLabel`, but the colour is picked from the raw `status`
        // code. "paid" is green and "cancelled" is red. Every other code, including "draft",
        // "analysis" and "approved", falls to blue.
        Text(
            quote.statusLabel,
            color = when (quote.status) {
                "paid" -> quoteGreen
                "cancelled" -> Color(0xFFA93640)
                else -> quoteBlue
            },
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
        )
        // The item count is part of the validity text, so a quote with a blank `validUntil` shows
        // no count either.
        if (quote.validUntil.isNotBlank()) {
            Text("Validade ${quote.validUntil} · ${quote.lines.size} item(ns)", color = quoteMuted, fontSize = 11.sp)
        }
        // Flipping the hoisted state recomposes the card. The icon, the button label and the line
        // list below all read the same value, so they change together.
        TextButton(onClick = { detailsOpen.value = !detailsOpen.value }) {
            Icon(if (detailsOpen.value) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, null, tint = quoteGreen)
            Text(if (detailsOpen.value) "Ocultar detalhes" else "Ver detalhes")
        }
        if (detailsOpen.value) {
            quote.lines.forEach { line ->
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    // `weight(1f)` gives the name whatever width the line total leaves. The total
                    // therefore stays visible, and long names wrap to two lines and then end with
                    // an ellipsis.
                    Text("${line.quantity}× ${line.product.name}", color = quoteInk, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    Text(line.totalCents.quoteMoney(), color = quoteInk, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                }
            }
        }
        // A non-blank `publishError` marks a failed online publish. The text tells the user the
        // local PDF still works and shows the stored error.
        if (quote.publishError.isNotBlank()) {
            Text("PDF local disponível. Link online pendente: ${quote.publishError}", color = Color(0xFF9B5D00), fontSize = 11.sp)
        }
        HorizontalDivider(color = Color(0xFFE1ECF3))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Printing is logged with event type "sent", the same type used by share and copy.
            // Only the message text tells these three apart.
            OutlinedButton(
                onClick = {
                    ui.runWithCompany(context, quote.printDocument()); vm.recordQuoteEvent(quote, "sent", "PDF impresso pelo celular.")
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 6.dp)
            ) { Icon(Icons.Rounded.Print, null); Spacer(Modifier.width(4.dp)); Text("Imprimir", textAlign = TextAlign.Center) }
            // Sharing is blocked when `requiredLineMissing` reports a line without an active
            // catalogue entry. In that case only the warning is set: nothing is shared and no
            // event is recorded. On success the message is reset to an empty string rather than
            // null before the document is handed off.
            OutlinedButton(
                onClick = {
                    if (requiredLineMissing(quote)) localMessage.value = "Há item da cotação sem cadastro ativo. Revise o catálogo antes de enviar."
                    else { localMessage.value = ""; ui.runWithCompany(context, quote.sendDocument()); vm.recordQuoteEvent(quote, "sent", "Cotação compartilhada pelo celular.") }
                },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 6.dp)
            ) { Icon(Icons.Rounded.Send, null); Spacer(Modifier.width(4.dp)); Text("Enviar", textAlign = TextAlign.Center) }
        }
        OutlinedButton(onClick = { copyText(context, quote.commercialText()); vm.recordQuoteEvent(quote, "sent", "Texto comercial copiado pelo celular.") }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Rounded.ContentCopy, null)
            Spacer(Modifier.width(6.dp))
            Text("Copiar texto comercial")
        }
        // The open-link button needs a URL and no publish error. It is therefore never shown
        // together with the pending-link warning or the dismiss button.
        if (quote.publicUrl.isNotBlank() && quote.publishError.isBlank()) {
            OutlinedButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(quote.publicUrl))); vm.recordQuoteEvent(quote, "viewed", "Link público visualizado/aberto.") }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.AutoMirrored.Rounded.OpenInNew, null)
                Spacer(Modifier.width(6.dp))
                Text("Abrir link")
            }
        }
        // Dismissal goes through the view model. The button disappears only once the quote passed
        // in on a later composition has a blank `publishError`.
        if (quote.publishError.isNotBlank()) {
            TextButton(onClick = { vm.dismissQuotePublishError(quote) }) { Text("Dispensar alerta de link") }
        }
        // The status buttons follow a fixed mapping. "draft" gets submit, "analysis" gets
        // back-to-edit, and both "analysis" and "approved" get open-for-sale. "paid", "cancelled"
        // and unknown codes get none of these.
        if (quote.status == "draft") {
            Button(
                onClick = { vm.submitQuote(quote) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = quoteBlue)
            ) { Icon(Icons.Rounded.Send, null); Spacer(Modifier.width(6.dp)); Text("Enviar para análise") }
        }
        if (quote.status == "analysis") {
            OutlinedButton(
                onClick = { vm.sendQuoteBackToDraft(quote) },
                modifier = Modifier.fillMaxWidth()
            ) { Icon(Icons.Rounded.Edit, null); Spacer(Modifier.width(6.dp)); Text("Voltar para edição") }
        }
        // The quote is handed to the view model before switching to the "pos" screen, so the sale
        // screen can find it already loaded.
        if (quote.status == "analysis" || quote.status == "approved") {
            Button(
                onClick = {
                    vm.openQuoteForSale(quote)
                    onNavigate("pos")
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = quoteGreen)
            ) { Icon(Icons.Rounded.ShoppingCart, null); Spacer(Modifier.width(6.dp)); Text("Abrir na aba Venda") }
        }
        // Cancelling is allowed for "draft", "analysis" and "approved" only. The click just stores
        // the quote in `cancelTarget`; this card calls no cancel method itself, so the actual
        // cancellation is left to whoever observes that state.
        if (quote.status == "draft" || quote.status == "analysis" || quote.status == "approved") {
            TextButton(
                onClick = {
                    cancelTarget.value = quote
                }
            ) {
                Text("Cancelar orçamento")
            }
        }
    }
}
