/*
 * Runs the payment step of a sale. PaymentStep picks one of three screens from the view model
 * state: a Pix charge in ui.pix, a receipt that arrived after the step opened, or the form that
 * splits the total across payment methods. PaymentParts keeps the chosen methods and typed amounts
 * as remembered state and derives the remaining cents from them. It checks the parts with
 * validateMobilePayments, asks PaymentConfirmation168, and only then calls onCheckout with the
 * credit terms. The view model's answer returns through ui.pix or ui.receipt, which switches the
 * screen on the next recomposition.
 */
package com.cyvilio.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToLong
import org.json.JSONObject

/**
 * Parses with parseMoneyInput and rounds to the nearest cent instead of truncating. For example,
 * 19.9 times 100 is slightly below 1990 in a double, so truncation would give 1989, while rounding
 * gives 1990. Text that does not parse gives null.
 */
private fun cents(text: String): Long? = parseMoneyInput(text)?.let { (it * 100).roundToLong() }

/**
 * Formats with a dot in Locale.ROOT and then swaps in a comma, with no thousands separator: 150075
 * becomes "1500,75".
 */
private fun amountText(cents: Long): String = String.format(Locale.ROOT, "%.2f", cents / 100.0).replace('.', ',')

/**
 * One such part in the selection switches the form to creditTotalCents and shows the customer and
 * instalment section.
 */
private fun onCredit(method: PaymentMethodOption) = method.kind == "fiado" || method.requiresCustomer

/**
 * The payment step of a sale of [totalCents] ([creditTotalCents] when a part is on credit): the
 * parts from ui.paymentMethods, the fiado customer and instalments, the print target, then
 * PaymentConfirmation168 and [onCheckout] (vm.checkout at the POS, vm.checkoutTableSale for a
 * table). Once the sale answers it shows the Pix charge (ui.pix) and then the receipt; [onClose]
 * leaves the step.
 */
@Composable
fun PaymentStep(
    vm: MainViewModel,
    ui: AppUiState,
    totalCents: Long,
    customer: BusinessContact?,
    modifier: Modifier,
    onClose: () -> Unit,
    creditTotalCents: Long = totalCents,
    onCheckout: (payments: List<PaymentPart>, customer: BusinessContact?, creditInstallments: Int, creditIntervalDays: Int, creditDueDate: String) -> Unit,
) {
    // A receipt already shown before this step belongs to an earlier sale.
    val earlier = remember { ui.receipt }
    // Uses identity, not equality, against the receipt remembered on first composition, so only a
    // new receipt object opens the receipt screen. When nothing was shown earlier, any receipt
    // counts.
    val receipt = ui.receipt?.takeIf { it !== earlier }
    val pix = ui.pix
    // A Pix charge takes precedence, so a receipt stays hidden while ui.pix is set.
    when {
        pix != null -> PixCharge(vm, ui, pix, modifier, onClose)
        receipt != null -> SaleReceipt(receipt, modifier, onClose)
        else -> PaymentParts(vm, ui, totalCents, creditTotalCents, customer, modifier, onClose, onCheckout)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PaymentParts(
    vm: MainViewModel,
    ui: AppUiState,
    totalCents: Long,
    creditTotalCents: Long,
    customer: BusinessContact?,
    modifier: Modifier,
    onClose: () -> Unit,
    onCheckout: (List<PaymentPart>, BusinessContact?, Int, Int, String) -> Unit,
) {
    // All three collections are keyed by method id. The list order is the tap order, which is both
    // the display order and the order of the parts sent to checkout.
    val chosen = remember { mutableStateListOf<PaymentMethodOption>() }
    val amounts = remember { mutableStateMapOf<String, String>() }
    val received = remember { mutableStateMapOf<String, String>() }
    // Has no key, so a later change of the customer argument does not replace a contact already
    // held here.
    var picked by remember { mutableStateOf(customer) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var installments by remember { mutableStateOf("1") }
    var interval by remember { mutableStateOf("30") }
    // ISO yyyy-MM-dd, thirty days ahead, the same shape the field label asks for.
    var dueDate by remember { mutableStateOf(LocalDate.now().plusDays(30).toString()) }
    var problem by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf<List<PaymentPart>?>(null) }
    val credit = chosen.any(::onCredit)
    val total = if (credit) creditTotalCents else totalCents
    // An amount that does not parse maps to null. It counts as zero in the remaining sum but
    // becomes -1 in the parts built at checkout.
    val partCents = chosen.associate { it.id to cents(amounts[it.id].orEmpty()) }
    // With a total of 10000, and parts of 6000 and 3000, the remaining amount is 1000 and "Falta"
    // is shown. A negative value shows "Passou" instead.
    val remaining = total - partCents.values.sumOf { it ?: 0L }
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Pagamento", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        ui.quotes.firstOrNull { it.id == ui.activeQuoteCheckoutId }?.let { Text("Orçamento ${it.number}", color = Muted) }
        Text("Total: ${money(total)}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = Ink)
        // A Pix charge the bank has not confirmed yet is taken up again before any other.
        if (ui.hasPendingPixAttempt) OutlinedButton(onClick = { vm.retryPendingPix() }, Modifier.fillMaxWidth(), enabled = !ui.loading) { Text("Retomar cobrança Pix pendente") }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ui.paymentMethods.forEach { method ->
                FilterChip(selected = method in chosen, label = { Text(method.label) }, onClick = {
                    if (method in chosen) {
                        // Dropping the typed amount and the cash received means that choosing the
                        // method again starts from a fresh prefill.
                        chosen.remove(method); amounts.remove(method.id); received.remove(method.id)
                    } else {
                        // A new part starts with what is still missing of the total.
                        val newTotal = if (credit || onCredit(method)) creditTotalCents else totalCents
                        // partCents still excludes the new method here. With a total of 10000 and
                        // a 4000 cash part, adding a card prefills "60,00". If the parts already
                        // cover the total, it prefills "0,00".
                        amounts[method.id] = amountText((newTotal - partCents.values.sumOf { it ?: 0L }).coerceAtLeast(0L))
                        chosen.add(method)
                    }
                })
            }
        }
        chosen.forEach { method ->
            Field(amounts[method.id].orEmpty(), "Valor · ${method.label}") { amounts[method.id] = it }
            if (method.kind == "cash") {
                Field(received[method.id].orEmpty(), "Valor recebido em dinheiro") { received[method.id] = it }
                // A received value that does not parse counts as zero, so no change shows. If 5000
                // is received on a 4500 part, 500 cents of change is shown.
                val change = (cents(received[method.id].orEmpty()) ?: 0L) - (partCents[method.id] ?: 0L)
                if (change > 0) Text("Troco: ${money(change)}", color = BrandGreen, fontWeight = FontWeight.Bold)
            }
        }
        if (chosen.isNotEmpty() && remaining != 0L) {
            Text(if (remaining > 0) "Falta ${money(remaining)}" else "Passou ${money(-remaining)} do total", color = MaterialTheme.colorScheme.error)
        }
        if (credit) {
            Text("Fiado / convênio", fontWeight = FontWeight.Bold)
            // Copied into a local so the null check can smart-cast, which a delegated var does not
            // allow.
            val who = picked
            if (who != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Cliente: ${who.name}", Modifier.weight(1f), color = Ink)
                    TextButton(onClick = { picked = null }) { Text("Trocar cliente") }
                }
            } else {
                Field(name, "Nome do cliente") { name = it }
                Field(phone, "WhatsApp do cliente") { phone = it }
                // Suggestions appear only once a name is typed. Both sides go through
                // normalizedSearch, and at most five matches are listed.
                ui.customers.filter { name.isNotBlank() && normalizedSearch(it.name).contains(normalizedSearch(name)) }.take(5).forEach { contact ->
                    OutlinedButton(onClick = { picked = contact }, Modifier.fillMaxWidth()) { Text(listOf(contact.name, contact.phone).filter(String::isNotBlank).joinToString(" · ")) }
                }
            }
            // Only digits are kept, three at most, so the count stays at or below 999. An empty
            // field falls back to 1 below.
            Field(installments, "Parcelas", digits = true) { installments = it.filter(Char::isDigit).take(3) }
            Field(interval, "Intervalo entre parcelas (dias)", digits = true) { interval = it.filter(Char::isDigit).take(3) }
            // Capped at ten characters, the length of yyyy-MM-dd.
            Field(dueDate, "Primeiro vencimento (AAAA-MM-DD)") { dueDate = it.take(10) }
            // Only credit parts go into the instalments. Their unparsed amounts count as zero.
            val creditCents = chosen.filter(::onCredit).sumOf { partCents[it.id] ?: 0L }
            // If installmentPlan throws on the current inputs, the preview is simply hidden while
            // the fields are edited.
            runCatching { installmentPlan(creditCents, installments.toIntOrNull() ?: 1, interval.toIntOrNull() ?: 30, dueDate) }.getOrNull()?.forEach { entry ->
                Text("${entry.number}/${entry.count} · ${entry.dueDate} · ${money(entry.amountCents)}", color = Muted)
            }
        }
        if (ui.printTargets.isNotEmpty()) {
            Text("Imprimir o cupom em", fontWeight = FontWeight.Bold)
            // Keyed on the view model so every chip click reuses one handler.
            val selectTarget = remember(vm) { SelectPrintTarget(vm) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ui.printTargets.forEach { target ->
                    FilterChip(selected = vm.selectedPrintTarget() == target.id, onClick = { selectTarget(target.id) },
                        label = { Text(target.name + if (target.availableForPrint) "" else " · indisponível") })
                }
            }
        }
        if (problem.isNotBlank()) Text(problem, color = MaterialTheme.colorScheme.error)
        Button(onClick = {
            val parts = chosen.map { method ->
                val amount = partCents[method.id] ?: -1L
                val cash = received[method.id].orEmpty()
                // The third value is the cash handed over: the parsed received amount (or -1 if it
                // does not parse) for a cash part with that field filled, and otherwise the part
                // amount itself.
                PaymentPart(method, amount, if (method.kind == "cash" && cash.isNotBlank()) cents(cash) ?: -1L else amount)
            }
            // The same rule the view model applies, before the operator is asked to confirm what was received.
            problem = runCatching { validateMobilePayments(parts, total) }.exceptionOrNull()?.message.orEmpty()
            if (problem.isBlank()) confirming = parts
        }, Modifier.fillMaxWidth(), enabled = chosen.isNotEmpty() && !ui.loading, colors = ButtonDefaults.buttonColors(containerColor = BrandGreen)) { Text("Continuar") }
        TextButton(onClick = onClose) { Text("Voltar ao carrinho") }
    }
    confirming?.let { parts ->
        PaymentConfirmation168(parts, onDismiss = { confirming = null }) {
            // Clears the dialog before checkout starts, so a second confirm tap cannot repeat it.
            confirming = null
            // A typed buyer becomes a contact with only the trimmed name and the phone, and only
            // if one of them is filled. Otherwise the buyer is null.
            val buyer = picked ?: BusinessContact("", name.trim(), "", phone, "").takeIf { name.isNotBlank() || phone.isNotBlank() }
            // A sale without credit sends 0 instalments, a 30-day interval and an empty due date.
            if (credit) onCheckout(parts, buyer, installments.toIntOrNull() ?: 1, interval.toIntOrNull() ?: 30, dueDate)
            else onCheckout(parts, buyer, 0, 30, "")
        }
    }
}

/** The Pix charge of ui.pix: status, the copy-and-paste code with its QR, and the checks and confirmations. */
@Composable
private fun PixCharge(vm: MainViewModel, ui: AppUiState, pix: JSONObject, modifier: Modifier, onClose: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // optString gives an empty string when the key is absent, which routes to the message for a
    // charge without a QR code.
    val code = pix.optString("copyPaste")
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Cobrança Pix", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(money(pix.optLong("amountCents")), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = Ink)
        // Prefers paymentStatus and falls back to status when it is blank.
        Text("Situação: ${pix.optString("paymentStatus").ifBlank { pix.optString("status") }}", color = Muted)
        if (pix.optString("message").isNotBlank()) Text(pix.optString("message"))
        if (code.isNotBlank()) {
            PixQr(code)
            Text("Pix copia e cola", fontWeight = FontWeight.Bold)
            Text(code, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
            OutlinedButton(onClick = { clipboard.setText(AnnotatedString(code)) }) { Text("Copiar código") }
        } else {
            Text("Sem QR Code: receba pela chave Pix da loja e confira o crédito.", color = Muted)
        }
        // A charge pending manual offline confirmation offers only the confirm button. Otherwise
        // the operator can check the status and, where manualConfirmation is set, also confirm by
        // calling checkPixStatus with true.
        if (pix.optBoolean("offlineManualPending")) {
            Button(onClick = { vm.confirmOfflineManualPix() }, Modifier.fillMaxWidth(), enabled = !ui.loading) { Text("Confirmar Pix recebido") }
        } else {
            OutlinedButton(onClick = { vm.checkPixStatus() }, Modifier.fillMaxWidth(), enabled = !ui.loading) { Text("Conferir pagamento") }
            if (pix.optBoolean("manualConfirmation")) {
                Button(onClick = { vm.checkPixStatus(true) }, Modifier.fillMaxWidth(), enabled = !ui.loading) { Text("Confirmar recebimento") }
            }
        }
        TextButton(onClick = onClose) { Text("Voltar ao carrinho") }
    }
}

@Composable
private fun PixQr(code: String) {
    // Width and height of 0 ask ZXing for its smallest matrix. The matrix is remembered per code,
    // and an encoding failure draws nothing.
    val matrix = remember(code) { runCatching { QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0) }.getOrNull() } ?: return
    Canvas(Modifier.size(200.dp).background(Color.White).padding(8.dp)) {
        // The matrix is square, so one cell size serves both axes. It is taken after the 8dp
        // padding: 368 px across 46 modules gives 8 px cells.
        val cell = size.width / matrix.width
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            // Only dark modules are painted. The white background supplies the light ones.
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}

/** The sale's receipt (receiptPlainText168), printed on this phone on request. */
@Composable
private fun SaleReceipt(receipt: ReceiptSummary, modifier: Modifier, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the receipt, so the print result of an earlier sale is not carried over.
    val printResult = remember(receipt) { mutableStateOf("") }
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Venda ${receipt.saleNumber}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = BrandGreen)
        if (receipt.printMessage.isNotBlank()) Text(receipt.printMessage, color = if (receipt.printFailed) MaterialTheme.colorScheme.error else Muted)
        OutlinedCard(Modifier.fillMaxWidth()) {
            Text(receiptPlainText168(receipt), Modifier.padding(12.dp), fontFamily = FontFamily.Monospace, fontSize = 12.sp)
        }
        // The handler writes its outcome into printResult, which the text below shows.
        OutlinedButton(onClick = remember(receipt) { PrintSaleReceipt(scope, context, receipt, printResult) }, Modifier.fillMaxWidth()) { Text("Imprimir neste celular") }
        if (printResult.value.isNotBlank()) Text(printResult.value, color = Muted)
        // Leaves the step through onClose, the same as the back action on the other screens.
        Button(onClick = onClose, Modifier.fillMaxWidth()) { Text("Nova venda") }
    }
}
