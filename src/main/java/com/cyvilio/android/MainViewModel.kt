package com.cyvilio.android

import com.cyvilio.android.data.CartLine
import com.cyvilio.android.data.MeuPdvRepository
import com.cyvilio.android.data.forPayment
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class MainViewModel(
    private val repository: MeuPdvRepository
) {
    private val _cart = MutableStateFlow<List<CartLine>>(emptyList())
    suspend fun checkout(payments: List<PaymentPart>, customerName: String, customerPhone: String, customerId: String = "", creditInstallments: Int = 0, creditIntervalDays: Int = 30, creditDueDate: String = "", customerDocument: String = "", fiscalRequested: Boolean = false, printReceipt: Boolean = true) {
        // The first payment part becomes the primary method sent with the sale, so the order of
        // the list matters. An empty list stops the checkout here.
        val primary = payments.firstOrNull()?.method ?: error("Escolha uma forma de pagamento.")
        if (!_ui.value.cashOpen) error("Abra o caixa deste celular antes de vender.")
        val saleItems = _cart.value
        val purchaseHasFiado = payments.any { it.method.kind == "fiado" }
        // The total is taken from the items priced for this payment mix, which can differ from the
        // raw cart when any part is fiado. The parts must add up to that total, not to the cart.
        val paymentItems = forPayment(saleItems, purchaseHasFiado)
        val total = paymentItems.sumOf { it.totalCents }
        val declaredTotal = payments.sumOf { it.amountCents }
        if (declaredTotal != total) error("A soma das formas de pagamento precisa ser igual ao total da venda.")
        validateMobilePayments(payments, total)
        val validatedQuote = _ui.value.quotes.firstOrNull { it.id == chargingQuoteId }
        // A quote being charged must still have the same total and be in analysis or approved, or
        // the sale is refused before anything is sent.
        if (validatedQuote != null && (validatedQuote.totalCents != total || validatedQuote.status !in setOf("analysis", "approved"))) throw IllegalArgumentException("O orçamento mudou. Reabra-o antes de cobrar.")
        val finalName = customerName.ifBlank { validatedQuote?.customerName.orEmpty() }
        val finalPhone = customerPhone.ifBlank { validatedQuote?.customerPhone.orEmpty() }
        val fiadoParts = payments.filter { it.method.kind == "fiado" || it.method.requiresCustomer }
        // The customer id falls back to the quote's customer, the same as the name and phone.
        if ((payments.any { it.method.kind == "fiado" } || payments.any { it.method.requiresCustomer }) && !creditCustomerIsComplete(customerId.ifBlank { validatedQuote?.customerId.orEmpty() }, finalName, finalPhone)) {
            error("No fiado, escolha um cliente cadastrado ou informe nome e WhatsApp válido.")
        }
        if (fiadoParts.isNotEmpty()) installmentPlan(fiadoParts.sumOf { it.amountCents }, creditInstallments, creditIntervalDays, creditDueDate)
        val customer = if (finalName.isBlank() && finalPhone.isBlank() && customerDocument.isBlank()) null else JSONObject().put("id", customerId.ifBlank { validatedQuote?.customerId.orEmpty() }).put("name", finalName.trim()).put("phone", finalPhone.filter(Char::isDigit)).put("document", customerDocument.filter(Char::isDigit))
        if (customer != null) _ui.value.customers.firstOrNull { it.id == customerId }?.address?.writeTo(customer)
        val paymentRows = JSONArray()
        payments.forEach { part -> paymentRows.put(JSONObject().put("method", part.method.id).put("kind", part.method.kind).put("label", part.method.label).put("amountCents", part.amountCents).put("receivedCents", part.receivedCents)) }
        val paymentLabel = payments.joinToString(" + ") { it.method.label }
        val fiscalEmission = validateMobileFiscal(fiscalRequested, _ui.value.fiscalReady, _ui.value.fiscalTrainingMode, _ui.value.fiscalCheckoutSupported)
        // When no due date is given, it defaults to today plus the interval, with at least one
        // day. An interval of 0 gives tomorrow.
        val response = repository.submitSale(
            items = paymentItems,
            primaryPaymentId = primary.id,
            primaryPaymentKind = primary.kind,
            paymentLabel = paymentLabel,
            customer = customer,
            creditDueDate = creditDueDate.ifBlank { LocalDate.now().plusDays(creditIntervalDays.coerceAtLeast(1).toLong()).toString() },
            creditInstallmentCount = creditInstallments,
            creditIntervalDays = creditIntervalDays,
            printReceipt = printReceipt,
            printTarget = selectedPrintTarget(),
            paymentDetails = paymentRows,
            fiscalEmission = fiscalEmission
        )
        // Sales saved without a server sale id still get an id from operationId, so the receipt
        // and the quote link refer to the same operation.
        val saleId = response.optString("saleId", response.optString("operationId"))
        // Change is only shown for cash. For example, 5000 received on 4230 shows 770, and a
        // shortfall shows 0, never a negative amount.
        val receipt = ReceiptSummary(
            id = saleId,
            number = response.optString("saleNumber").ifBlank { "APP-${System.currentTimeMillis()}" },
            companyName = _ui.value.companyName,
            operatorName = _ui.value.operatorName,
            sessionName = repository.sessions.read().deviceName.ifBlank { "Caixa Android" },
            paymentLabel = paymentLabel,
            totalCents = total,
            items = paymentItems,
            observation = response.optString("message"),
            printFailed = response.optBoolean("printFailed"),
            queued = response.optBoolean("queued"),
            customerName = finalName.trim(),
            customerPhone = finalPhone.filter(Char::isDigit),
            creditDueDate = if (fiadoParts.isEmpty()) "" else creditDueDate,
            creditInstallmentCount = if (fiadoParts.isEmpty()) 0 else creditInstallments.coerceIn(1, 120),
            creditIntervalDays = if (fiadoParts.isEmpty()) 0 else creditIntervalDays.coerceIn(1, 365),
            customerAddress = _ui.value.customers.firstOrNull { it.id == customerId }?.address?.label().orEmpty(),
            paymentLines = payments.map { "${it.method.label}: ${receiptMoney168(it.amountCents)}" + if (it.method.kind == "cash") " · Recebido ${receiptMoney168(it.receivedCents)} · Troco ${receiptMoney168((it.receivedCents - it.amountCents).coerceAtLeast(0L))}" else "" }
        )
        // A pix sale keeps its receipt pending and leaves lastSale empty until the payment is
        // settled.
        val isPixSale = payments.any { it.method.kind == "pix" }
        if (isPixSale) pendingPixReceipt = receipt
        // An offline manual pending sale keeps the cart and the charging quote so the same sale
        // can be charged again.
        if (!response.optBoolean("offlineManualPending")) _cart.value = emptyList()
        _ui.value = _ui.value.copy(pixSale = if (isPixSale) response else null, lastSale = if (isPixSale) null else receipt, chargingQuoteId = if (response.optBoolean("offlineManualPending")) chargingQuoteId else "", message = if (response.optBoolean("inventoryPending")) "Venda salva. A baixa do estoque está pendente de sincronização e será repetida automaticamente." else "")
        // Vincula o orçamento cobrado à venda registrada.
        var quoteWarning = ""
        if (validatedQuote != null && !response.optBoolean("offlineManualPending")) {
            // The sale is already recorded at this point, so a quote failure only turns into a
            // warning and never undoes the sale.
            runCatching {
                val approved = response.optString("paymentStatus") == "approved" ||
                    response.optString("status") == "approved"
                val published = repository.saveQuote(validatedQuote.copy(status = if (approved) "paid" else "pending_payment", saleId = response.optString("saleId", response.optString("operationId"))), _ui.value.companyDetails)
                _ui.value = _ui.value.copy(quotes = repository.quotes())
                if (published.publishError.isNotBlank()) {
                    quoteWarning = "Venda registrada. A atualização do link do orçamento ficou pendente: ${published.publishError}"
                }
            }.onFailure { error ->
                quoteWarning = "Venda registrada, mas o status do orçamento precisa ser conferido: ${error.message.orEmpty()}"
            }
            chargingQuoteId = ""
        }
        // A quote warning replaces the inventory pending message set above.
        if (quoteWarning.isNotBlank()) {
            _ui.value = _ui.value.copy(message = quoteWarning)
        }
    }

    fun addScannedCode(code: String) {
        val cleanCode = code.trim()
        if (cleanCode.isBlank()) {
            _ui.value = _ui.value.copy(message = "Escaneie ou digite um código.")
            return
        }
        // The first product whose code matches wins. The scanner closes only after a product is
        // added.
        val product = _ui.value.products.firstOrNull { it.matchesCode(cleanCode) }
        if (product == null) {
            _ui.value = _ui.value.copy(message = "Produto não localizado neste caixa.")
            return
        }
        add(product)
        _ui.value = _ui.value.copy(message = "${product.name} adicionado.", showScanner = false)
    }

    fun update(productId: String, quantityMilli: Long, unitCents: Long = -1L) {
        // A quantity of zero or less removes the line. A negative unitCents keeps the current
        // price, and an unknown product id leaves the cart unchanged.
        _cart.value = if (quantityMilli <= 0) {
            _cart.value.filterNot { it.productId == productId }
        } else {
            _cart.value.map {
                if (it.productId == productId) {
                    it.copy(
                        quantityMilli = quantityMilli,
                        unitCents = if (unitCents >= 0) unitCents else it.unitCents
                    )
                } else {
                    it
                }
            }
        }
    }

}
