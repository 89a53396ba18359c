/*
 * Charges a table's pending consumption from this device, running every check before anything is
 * submitted. It rebuilds cart lines from the synced catalog at the table's own unit prices, then
 * sends them through repository.submitSale with table context and per-part payment JSON. The
 * response becomes a ReceiptSummary. With Pix, the summary is parked in pendingPixReceipt and the
 * response is exposed as pix data; otherwise the tables are reloaded and the receipt is shown.
 */
package com.cyvilio.android

import com.cyvilio.android.data.CartLine
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MainViewModel.checkoutTableSale(
    payments: List<PaymentPart>,
    table: TableSummary,
    customerId: String,
    customerName: String,
    customerPhone: String,
    creditInstallments: Int,
    creditIntervalDays: Int,
    creditDueDate: String,
    customerDocument: String = "",
    fiscalRequested: Boolean = false,
    printReceipt: Boolean = false,
) {
    // The first payment part supplies the primary method id and kind sent to submitSale, so an
    // empty list fails here before any other check.
    val primary = payments.firstOrNull()?.method
        ?: throw IllegalStateException("Escolha uma forma de pagamento.")
    check(_ui.value.cashOpen) { "Abra o caixa deste celular antes de cobrar a mesa." }
    validateMobilePayments(payments, table.remainingCents)
    check(table.canCharge) { "Somente quem abriu a mesa ou um administrador pode cobrar." }
    // Any earlier payment on the table blocks the charge, so only untouched tables can be settled
    // here.
    check(table.paidCents <= 0L) { "Esta mesa já possui pagamento parcial. Para preservar os valores, conclua o restante no PDV Windows." }
    check(table.remainingCents > 0L && table.items.isNotEmpty()) { "Atualize as mesas antes de cobrar. Não há consumo pendente." }
    // A part counts as credit when its method requires a customer or its kind is "fiado"; the
    // filter below uses the same test.
    val selectedOnFiado = payments.any { it.method.requiresCustomer || it.method.kind == "fiado" }
    check(!selectedOnFiado || creditCustomerIsComplete(customerId, customerName, customerPhone)) {
        "No fiado, escolha um cliente cadastrado ou informe nome e WhatsApp válido."
    }
    // A blank due date falls one interval from today, before the plan is checked.
    val dueDate = creditDueDate.ifBlank { LocalDate.now().plusDays(creditIntervalDays.coerceAtLeast(1).toLong()).toString() }
    if (selectedOnFiado) {
        // Validates the credit plan for the amount charged on credit; the plan itself is not kept.
        installmentPlan(
            payments.filter { it.method.kind == "fiado" || it.method.requiresCustomer }.sumOf { it.amountCents },
            creditInstallments,
            creditIntervalDays,
            dueDate
        )
    }
    val currentProducts = products.value

    val lines = table.items.map { item ->
        val product = currentProducts.firstOrNull {
            // The table item's catalogKey may match either a product's catalogKey or its id,
            // ignoring case, and the first match wins.
            it.catalogKey.equals(item.catalogKey, ignoreCase = true) ||
                    it.id.equals(item.catalogKey, ignoreCase = true)
        } ?: throw IllegalStateException("O produto ${item.name} ainda não terminou de sincronizar. Atualize o aplicativo e tente novamente.")
        // The table's recorded unit price overrides the current catalog price.
        CartLine(product.copy(priceCents = item.unitPriceCents), item.quantity)
    }

    // The lines may total one cent above the remaining amount; for example, a remainingCents of
    // 5000 accepts totals from 1 to 5001.
    check(lines.sumOf { it.totalCents } in 1..(table.remainingCents + 1)) {
        "O valor da mesa mudou. Atualize as mesas antes de cobrar."
    }
    // Unlike the line total, the payment parts must equal the remaining amount exactly.
    check(payments.sumOf { it.amountCents } == table.remainingCents) {
        "A soma das formas de pagamento precisa ser igual ao restante da mesa."
    }

    // The customer object is null when name, phone and document are all blank, even if customerId
    // is set; phone and document keep digits only.
    val selectedCustomer = JSONObject()
        .put("id", customerId)
        .put("name", customerName.trim())
        .put("phone", customerPhone.filter(Char::isDigit))
        .put("document", customerDocument.filter(Char::isDigit))
        .takeIf {
            customerName.isNotBlank() ||
                customerPhone.isNotBlank() ||
                customerDocument.isNotBlank()
        }

    val context = JSONObject()
        .put("tableCheckout", true)
        .put("tableId", table.id)
        .put("tableCode", table.code)
        .put("tableName", table.name)
        .put("tableOriginalTotalCents", table.originalTotalCents)
        .put("tablePaidCents", table.paidCents)
        .put("tableRemainingCents", table.remainingCents)
    val paymentsJson = JSONArray()
    payments.forEach { part ->
        paymentsJson.put(
            JSONObject()
                .put("method", part.method.id)
                .put("kind", part.method.kind)
                .put("label", part.method.label)
                .put("amountCents", part.amountCents)
                .put("receivedCents", part.receivedCents)
        )
    }
    // The labels are joined in payment order, for example "Pix + Dinheiro".
    val paymentLabel = payments.joinToString(" + ") { it.method.label }
    val confirmedFiscal = validateMobileFiscal(
        fiscalRequested,
        _ui.value.fiscalReady,
        _ui.value.fiscalTrainingMode,
        _ui.value.fiscalCheckoutSupported
    )
    val data = repository.submitSale(
        lines, primary.id, primary.kind, paymentLabel, selectedCustomer,
        dueDate,
        creditInstallments, creditIntervalDays, context, printReceipt,
        selectedPrintTarget(table), paymentsJson, confirmedFiscal)
    // A response without saleId falls back to operationId.
    val saleId = data.optString("saleId", data.optString("operationId"))
    // A blank saleNumber is replaced by a local "APP-" number built from the current epoch
    // milliseconds.
    val saleNumber = data.optString("saleNumber").ifBlank { "APP-${System.currentTimeMillis()}" }

    // Credit fields are filled only for fiado sales, with installments clamped to 1..120 (200
    // becomes 120) and the interval to 1..365; otherwise they are empty or zero.
    val summary = ReceiptSummary(saleId, saleNumber, _ui.value.companyName, _ui.value.operatorName,
        repository.sessions.read().deviceName.ifBlank { "Caixa Android" }, "$paymentLabel • ${table.name}",
        table.remainingCents, System.currentTimeMillis(), lines, data.optString("message"),
        data.optBoolean("printFailed"), data.optBoolean("queued"),
        customerName.trim(), customerPhone.filter(Char::isDigit),
        dueDate.takeIf { selectedOnFiado }.orEmpty(),
        creditInstallments.takeIf { selectedOnFiado }?.coerceIn(1, 120) ?: 0,
        creditIntervalDays.takeIf { selectedOnFiado }?.coerceIn(1, 365) ?: 0)
    val requiresPix = payments.any { it.method.kind == "pix" }
    // With Pix, the table refresh is skipped while the receipt waits in pendingPixReceipt.
    if (requiresPix) pendingPixReceipt = summary else applyTables(repository.tables())
    // The pix and receipt fields are mutually exclusive, and a message appears only when the
    // response flags inventoryPending.
    _ui.value = _ui.value.copy(
        message = if (data.optBoolean("inventoryPending")) {
            "Mesa cobrada. A baixa do estoque será repetida automaticamente."
        } else {
            ""
        },
        pix = data.takeIf { requiresPix }, receipt = summary.takeUnless { requiresPix })
}
