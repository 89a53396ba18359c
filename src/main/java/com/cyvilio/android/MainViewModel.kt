/*
 * Keeps the point-of-sale app's whole screen state in one StateFlow of AppUiState and the cart in
 * a second StateFlow, and turns each screen action into a job run by perform. perform sets
 * loading, sends any failure's message to ui.error and clears loading at the end. The catalogue
 * comes from two repository flows: the searched list follows the query box, and the full list
 * feeds ui.products with only active items. Checkout checks the cart against the chosen payments
 * and any quote being charged, submits the sale, builds the receipt and then clears the cart.
 * Every state change reads _ui.value and writes back a copy, and the helper functions declared
 * internal are also used by the sale, table and product bodies in the extension files.
 */
package com.cyvilio.android

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.cyvilio.android.bulkProductAction as bulkProductActionBody
import com.cyvilio.android.cancelTable as cancelTableBody
import com.cyvilio.android.checkoutTableSale as checkoutTableSaleBody
import com.cyvilio.android.createStorefrontAndPublish as createStorefrontAndPublishBody
import com.cyvilio.android.createTables as createTablesBody
import com.cyvilio.android.data.CartLine
import com.cyvilio.android.data.MeuPdvRepository
import com.cyvilio.android.data.ProductEntity
import com.cyvilio.android.data.forPayment
import com.cyvilio.android.findProductForEditing as findProductForEditingBody
import com.cyvilio.android.network.CloudException
import com.cyvilio.android.register as registerBody
import com.cyvilio.android.removeDevice as removeDeviceBody
import com.cyvilio.android.renameTable as renameTableBody
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The opt-in is needed because flatMapLatest, used for the searched product list, is an
 * experimental coroutines API.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(val repository: MeuPdvRepository) : ViewModel() {
  /**
   * Internal rather than private so the extension-file bodies can write the state directly. Each
   * write replaces the whole AppUiState with a copy.
   */
  internal val _ui = MutableStateFlow(AppUiState())
    val ui: StateFlow<AppUiState> = _ui.asStateFlow()
    /**
     * The cart is kept apart from AppUiState. Checkout, table orders and quotes all read from it,
     * and each of them clears it once it succeeds.
     */
    private val _cart = MutableStateFlow<List<CartLine>>(emptyList())
    val cart: StateFlow<List<CartLine>> = _cart.asStateFlow()
    /** The sale's customer at the POS: picked there, or the one of the quote or service order opened for sale. */
    val saleCustomer = mutableStateOf<BusinessContact?>(null)
    /**
     * Each change to this value starts a new repository search, and flatMapLatest drops the search
     * that was running before.
     */
    private val query = MutableStateFlow("")
    /** Active products matching the search box (the repository's search, as SpecialFlatMapLatest.kt does it). */
    val products: StateFlow<List<ProductEntity>> = query.flatMapLatest { repository.products(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** The whole catalogue, inactive products included, for editing, stock entry and duplicate checks. */
    val allProducts: StateFlow<List<ProductEntity>> = repository.products("", includeInactive = true)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** The quote being charged at the POS; kept in the state as activeQuoteCheckoutId. */
    internal var chargingQuoteId: String
        get() = _ui.value.activeQuoteCheckoutId
        set(value) { _ui.value = _ui.value.copy(activeQuoteCheckoutId = value) }
    /** A Pix sale's receipt, shown once the payment is confirmed. */
    internal var pendingPixReceipt: ReceiptSummary? = null

    /**
     * Runs once when the ViewModel is built, before any screen action, so the first state the UI
     * sees is already at the right auth stage.
     */
    init {
        // With no stored account token the app starts at the account stage. Otherwise it goes
        // straight to the operator PIN. accountState copies plans and products from the default
        // state that _ui holds at this point.
        _ui.value = accountState(if (repository.sessions.read().accountToken.isBlank()) AuthStage.ACCOUNT else AuthStage.PIN, "")
        // The collector lives for the whole of viewModelScope. Each new full catalogue emission
        // replaces ui.products with its active items only, so scanning by code never finds an
        // inactive product.
        viewModelScope.launch { allProducts.collect { list -> _ui.value = _ui.value.copy(products = list.filter { it.active }) } }
    }

    /**
     * Returns a MainViewModel built on the given repository whatever model class is asked for. The
     * suppression covers that cast.
     */
    class Factory(private val repository: MeuPdvRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repository) as T
    }

    /** Runs one job: failures go to ui.error, the job itself writes its result to ui.message. */
    private fun perform(block: suspend () -> Unit) {
        // Each call launches its own coroutine, so jobs do not wait for each other. A second
        // action can start while the first is still running.
        viewModelScope.launch {
            // A new job starts with no error showing, so a failure from an earlier job does not
            // stay on screen.
            _ui.value = _ui.value.copy(loading = true, error = "")
            try {
                block()
            } catch (error: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the job quietly instead of
                // showing up as a user-facing error.
                throw error
            } catch (error: Exception) {
                // An exception with no message falls back to a generic Portuguese text. error(...)
                // calls in the bodies give IllegalStateException messages, and those are shown as
                // they are.
                _ui.value = _ui.value.copy(error = error.message ?: "Não foi possível concluir a operação.")
            } finally {
                // The finally block runs on success, on failure and on cancellation, so loading
                // never stays on after the job has ended.
                _ui.value = _ui.value.copy(loading = false)
            }
        }
    }

    /**
     * Charges the current cart at the POS. It checks that the cash register is open, that the
     * payments match the total, that any quote being charged is still valid, and that a customer
     * is given when credit is involved. It then submits the sale, builds a ReceiptSummary, updates
     * the state and links any quote to the sale. Any thrown error stops the sale before submitSale
     * and reaches ui.error through perform.
     */
    internal suspend fun checkoutBody(payments: List<PaymentPart>, customerName: String, customerPhone: String, customerId: String = "", creditInstallments: Int = 0, creditIntervalDays: Int = 30, creditDueDate: String = "", customerDocument: String = "", fiscalRequested: Boolean = false, printReceipt: Boolean = true) {
        // The first payment part is the sale's primary method. An empty payments list fails here
        // with a prompt to choose a payment method.
        val primary = payments.firstOrNull()?.method ?: error("Escolha uma forma de pagamento.")
        // cashOpen is set only by openCash and cleared by closeCash, so this device must open its
        // cash register before any POS sale.
        if (!_ui.value.cashOpen) error("Abra o caixa deste celular antes de vender.")
        // The cart is read once here. Later changes to _cart while the sale is being submitted do
        // not change what is charged.
        val saleItems = _cart.value
        val purchaseHasFiado = payments.any { it.method.kind == "fiado" }
        // The lines actually charged and put on the receipt come from forPayment, which is told
        // whether any part is fiado. Both the total and the submitted lines come from this list,
        // not from the raw cart.
        val paymentItems = saleItems.forPayment(purchaseHasFiado)
        val total = paymentItems.sumOf { it.totalCents }
        val declaredTotal = payments.sumOf { it.amountCents }
        // The parts must add up to the total exactly, in cents. For example, a total of 1500 paid
        // as 1000 + 400 = 1400 fails here.
        if (declaredTotal != total) error("A soma das formas de pagamento precisa ser igual ao total da venda.")
        validateMobilePayments(payments, total)
        // The quote being charged is looked up by chargingQuoteId. When no quote matches,
        // validatedQuote is null and all quote checks and quote updates below are skipped.
        val validatedQuote = _ui.value.quotes.firstOrNull { it.id == chargingQuoteId }
        // The quote must still have the same total as the cart and be in analysis or approved. A
        // quote edited or moved to another status after it was opened stops the sale.
        if (validatedQuote != null && (validatedQuote.totalCents != total || validatedQuote.status !in setOf("analysis", "approved"))) throw IllegalArgumentException("O orçamento mudou. Reabra-o antes de cobrar.")
        // Blank name or phone fields fall back to the quote's customer, so a quote charge needs no
        // re-entry of these details.
        val finalName = customerName.ifBlank { validatedQuote?.customerName.orEmpty() }
        val finalPhone = customerPhone.ifBlank { validatedQuote?.customerPhone.orEmpty() }
        // fiadoParts holds the parts paid on credit or needing a customer. Both the customer check
        // and the installment plan below work on these parts only.
        val fiadoParts = payments.filter { it.method.kind == "fiado" || it.method.requiresCustomer }
        // The customer id also falls back to the quote's customer. creditCustomerIsComplete
        // decides whether that id, or the name and phone given, is enough.
        if ((payments.any { it.method.kind == "fiado" } || payments.any { it.method.requiresCustomer }) && !creditCustomerIsComplete(customerId.ifBlank { validatedQuote?.customerId.orEmpty() }, finalName, finalPhone)) {
            error("No fiado, escolha um cliente cadastrado ou informe nome e WhatsApp válido.")
        }
        // The due date's default (below) is applied before the plan is checked.
        val dueDate = creditDueDate.ifBlank { LocalDate.now().plusDays(creditIntervalDays.coerceAtLeast(1).toLong()).toString() }
        // The installment plan is built from the sum of the credit parts and its return value is
        // not used. The call matters only for whether it throws, which blocks an invalid plan
        // before the sale is sent.
        if (fiadoParts.isNotEmpty()) installmentPlan(fiadoParts.sumOf { it.amountCents }, creditInstallments, creditIntervalDays, dueDate)
        // No customer object is sent when name, phone and document are all blank. Phone and
        // document keep only their digits, so "(11) 98765-4321" is sent as "11987654321".
        val customer = if (finalName.isBlank() && finalPhone.isBlank() && customerDocument.isBlank()) null else JSONObject().put("id", customerId.ifBlank { validatedQuote?.customerId.orEmpty() }).put("name", finalName.trim()).put("phone", finalPhone.filter(Char::isDigit)).put("document", customerDocument.filter(Char::isDigit))
        // When the customer id matches a registered customer, that customer's stored address is
        // written into the same JSON object.
        if (customer != null) _ui.value.customers.firstOrNull { it.id == customerId.ifBlank { validatedQuote?.customerId.orEmpty() } }?.address?.writeTo(customer)
        val paymentRows = JSONArray()
        // One row goes out for each payment part, with method id, kind, label, amount and amount
        // received, all in cents. The split is sent in full, besides the primary method.
        payments.forEach { part -> paymentRows.put(JSONObject().put("method", part.method.id).put("kind", part.method.kind).put("label", part.method.label).put("amountCents", part.amountCents).put("receivedCents", part.receivedCents)) }
        // The combined label joins the method labels in order, for example "Pix + Dinheiro". It is
        // shared by the request and the receipt.
        val paymentLabel = payments.joinToString(" + ") { it.method.label }
        // Whether the sale asks for fiscal emission is decided by validateMobileFiscal from the
        // user's choice and the fiscal flags in the state. Its result is what goes into the
        // request.
        val fiscalEmission = validateMobileFiscal(fiscalRequested, _ui.value.fiscalReady, _ui.value.fiscalTrainingMode, _ui.value.fiscalCheckoutSupported)
        // When no due date is given, it defaults to today plus the interval, with at least one
        // day. An interval of 0 gives tomorrow.
        // A POS sale sends no table data.
        val response = repository.submitSale(
            lines = paymentItems,
            paymentMethod = primary.id,
            paymentKind = primary.kind,
            paymentLabel = paymentLabel,
            customer = customer,
            creditDueDate = dueDate,
            creditInstallments = creditInstallments,
            creditIntervalDays = creditIntervalDays,
            tableData = null,
            printReceipt = printReceipt,
            printTargetDeviceId = selectedPrintTarget(),
            payments = paymentRows,
            fiscalRequested = fiscalEmission
        )
        // The sale id comes from saleId, or from operationId when saleId is missing.
        // checkPixStatus and the quote update use the same fallback.
        val saleId = response.optString("saleId", response.optString("operationId"))
        // The receipt credit fields are zeroed when there are no credit parts. Otherwise
        // installments are clamped to 1..120 and interval days to 1..365 on the receipt only,
        // while the request sends the raw values. For example, 0 installments shows as 1. For
        // cash, the change is received minus amount, never below zero: 5000 received against 4250
        // gives 750.
        val receipt = ReceiptSummary(
            saleId = saleId,
            saleNumber = response.optString("saleNumber").ifBlank { "APP-${System.currentTimeMillis()}" },
            companyName = _ui.value.companyName,
            operatorName = _ui.value.operatorName,
            deviceName = repository.sessions.read().deviceName.ifBlank { "Caixa Android" },
            paymentLabel = paymentLabel,
            totalCents = total,
            lines = paymentItems,
            printMessage = response.optString("message"),
            printFailed = response.optBoolean("printFailed"),
            queuedOffline = response.optBoolean("queued"),
            customerName = finalName.trim(),
            customerPhone = finalPhone.filter(Char::isDigit),
            creditDueDate = if (fiadoParts.isEmpty()) "" else dueDate,
            creditInstallments = if (fiadoParts.isEmpty()) 0 else creditInstallments.coerceIn(1, 120),
            creditIntervalDays = if (fiadoParts.isEmpty()) 0 else creditIntervalDays.coerceIn(1, 365),
            customerAddress = _ui.value.customers.firstOrNull { it.id == customerId.ifBlank { validatedQuote?.customerId.orEmpty() } }?.address?.label().orEmpty(),
            paymentDetails = payments.map { "${it.method.label}: ${receiptMoney168(it.amountCents)}" + if (it.method.kind == "cash") " · Recebido ${receiptMoney168(it.receivedCents)} · Troco ${receiptMoney168((it.receivedCents - it.amountCents).coerceAtLeast(0L))}" else "" }
        )
        // A Pix sale is not finished until the payment is confirmed. Its receipt waits in
        // pendingPixReceipt, and ui.pix holds the charge that checkPixStatus and
        // confirmOfflineManualPix need.
        val isPixSale = payments.any { it.method.kind == "pix" }
        if (isPixSale) pendingPixReceipt = receipt
        // An offline manual Pix keeps the cart until confirmOfflineManualPix runs, so the sale can
        // still be completed. Every other outcome clears it now.
        if (!response.optBoolean("offlineManualPending")) _cart.value = emptyList()
        // The pending count is read again, so a sale queued offline shows on home.
        _ui.value = _ui.value.copy(pix = if (isPixSale) response else null, receipt = if (isPixSale) null else receipt, pendingSyncCount = repository.pendingSyncCount(), activeQuoteCheckoutId = if (response.optBoolean("offlineManualPending")) chargingQuoteId else "", message = if (response.optBoolean("inventoryPending")) "Venda salva. A baixa do estoque está pendente de sincronização e será repetida automaticamente." else "")
        // Vincula o orçamento cobrado à venda registrada.
        var quoteWarning = ""
        // The quote is only marked once the sale is registered and no offline manual Pix is still
        // waiting.
        if (validatedQuote != null && !response.optBoolean("offlineManualPending")) {
            // A failed quote update does not undo or fail the sale. It only turns into a warning
            // message.
            runCatching {
                // When the response reports an approved payment, the quote becomes paid. Otherwise
                // it becomes pending_payment, as with a Pix sale not yet confirmed.
                val approved = response.optString("paymentStatus") == "approved" ||
                    response.optString("status") == "approved"
                val published = repository.saveQuote(validatedQuote.copy(status = if (approved) "paid" else "pending_payment", saleId = response.optString("saleId", response.optString("operationId"))), _ui.value.companyDetails)
                // The quote list is read again, so the new status and sale id show up at once.
                _ui.value = _ui.value.copy(quotes = repository.quotes())
                if (published.publishError.isNotBlank()) {
                    quoteWarning = "Venda registrada. A atualização do link do orçamento ficou pendente: ${published.publishError}"
                }
            }.onFailure { error ->
                quoteWarning = "Venda registrada, mas o status do orçamento precisa ser conferido: ${error.message.orEmpty()}"
            }
            // The charge link is cleared whether the quote update worked or not, so the next sale
            // is not checked against this quote.
            chargingQuoteId = ""
        }
        // A quote warning replaces the message set above, including the pending-stock notice.
        if (quoteWarning.isNotBlank()) {
            _ui.value = _ui.value.copy(message = quoteWarning)
        }
    }

    /**
     * Adds one unit of the product whose barcode or sku matches the typed or scanned code. A blank
     * code or a code with no match leaves the cart unchanged and only sets a message.
     */
    fun addScannedCode(code: String) {
        val cleanCode = code.trim()
        if (cleanCode.isBlank()) {
            _ui.value = _ui.value.copy(message = "Escaneie ou digite um código.")
            return
        }
        // Only ui.products is searched, which holds active products only, and the first match wins
        // when two products share a code.
        val product = _ui.value.products.firstOrNull { it.matchesCode(cleanCode) }
        if (product == null) {
            _ui.value = _ui.value.copy(message = "Produto não localizado neste caixa.")
            return
        }
        // add merges with an existing line for the same product, so scanning an item twice gives a
        // quantity of 2.0.
        add(product)
        _ui.value = _ui.value.copy(message = "${product.name} adicionado.", showScanner = false)
    }

    fun update(productId: String, quantityMilli: Long, unitCents: Long = -1L) {
        // A quantity of zero or less removes the line. A negative unitCents keeps the current
        // price, and an unknown product id leaves the cart unchanged.
        // A cart line is (product, quantity); quantityMilli is thousandths of that quantity and
        // unitCents the product's price.
        _cart.value = if (quantityMilli <= 0) {
            // Removes every line for that product id. An id that is not in the cart removes
            // nothing.
            _cart.value.filterNot { it.product.id == productId }
        } else {
            // Only the matching line changes. For example, quantityMilli 1500 gives a quantity of
            // 1.5, and 250 gives 0.25.
            _cart.value.map {
                if (it.product.id == productId) {
                    it.copy(
                        quantity = quantityMilli / 1000.0,
                        product = if (unitCents >= 0) it.product.copy(priceCents = unitCents) else it.product
                    )
                } else {
                    it
                }
            }
        }
    }

  /** Confirma no backend uma compra concluída pela Google Play. */
  internal suspend fun verifyPlayPurchaseBody(
    checkoutAccountId: String,
    productId: String,
    productType: String,
    purchaseToken: String,
    orderId: String,
  ) {
    // A compra só é confirmada na empresa gravada no checkout, não na empresa
    // ativa no momento em que a Play devolve a compra.
    if (checkoutAccountId.isNotBlank() &&
      checkoutAccountId != repository.sessions.activeAccountId.value
    ) {
      // Checked before anything is sent, so a purchase made for one company is never credited to
      // another one. An empty checkoutAccountId skips the check.
      throw IllegalStateException(
        "A empresa foi trocada durante a compra. Volte para a empresa que iniciou o pagamento e restaure a compra.",
      )
    }
    // The backend confirms the purchase from the Play purchase token and order id. A failed call
    // throws, so neither the reload nor the message below happens.
    val result = repository.verifyPlayPurchase(
      productId = productId,
      productType = productType,
      purchaseToken = purchaseToken,
      orderId = orderId,
    )
    // The app state is reloaded so that the unlocked plan shows before the confirmation message
    // appears.
    loadBootstrap()
    // Billing is read again after the reload, so the billing screen shows the new subscription.
    _ui.value = _ui.value.copy(
      message =
        result.optString("message").ifBlank { "Compra confirmada pela Google Play." },
      billing = repository.billing(),
    )
  }

  /**
   * Fetches the bootstrap data and merges it through withBootstrap, then adds quotes, the pending
   * Pix flag and the pending sync count. Finance is stamped as synced now, to the second, with no
   * error. Any repository failure throws before the state is touched.
   */
  internal suspend fun loadBootstrap() {
    val data = repository.bootstrap()
    // Read before the state is copied, so a product list arriving meanwhile is not overwritten.
    val quotes = repository.quotes()
    val hasPendingPixAttempt = repository.hasPendingPixAttempt()
    val pendingSyncCount = repository.pendingSyncCount()
    _ui.value = _ui.value.withBootstrap(data).copy(
      quotes = quotes,
      hasPendingPixAttempt = hasPendingPixAttempt,
      pendingSyncCount = pendingSyncCount,
      financeSyncedAt = LocalDateTime.now().withNano(0).toString(),
      financeSyncError = "",
    )
    // Tables and restaurant flags are applied only when the bootstrap data carries a restaurant
    // object.
    data.optJSONObject("restaurant")?.let(::applyTables)
  }

    // State helpers used by the bodies in the extension files.

    /** A fresh state for the account and PIN stages, with the accounts saved on this device and the active one's company. */
    internal fun accountState(stage: AuthStage, message: String) = AppUiState(
        stage = stage,
        message = message,
        plans = _ui.value.plans,
        // The catalogue flow re-sends products only when they change.
        products = _ui.value.products,
        savedAccounts = repository.sessions.accounts(),
        activeAccountId = repository.sessions.activeAccountId.value,
    ).let { state -> state.copy(companyName = repository.sessions.read().companyName.ifBlank { state.companyName }) }

    /** A blocked subscription loads only what the billing screen shows. */
    internal suspend fun loadBlockedBilling() {
        // Only billing is fetched here. The rest of the state stays as it was.
        val billing = repository.billing()
        // playBilling is null when the billing response has no playBilling object.
        _ui.value = _ui.value.copy(billing = billing, playBilling = billing.optJSONObject("playBilling"))
    }

    /**
     * Replaces the table list from the restaurant JSON. A missing enabled or kitchenEnabled key
     * keeps the current flag, because the present value is passed as the default.
     */
    internal fun applyTables(restaurant: JSONObject) {
        _ui.value = _ui.value.copy(
            tables = restaurant.jsonRows("tables").map(::tableFrom),
            tablesEnabled = restaurant.optBoolean("enabled", _ui.value.tablesEnabled),
            kitchenEnabled = restaurant.optBoolean("kitchenEnabled", _ui.value.kitchenEnabled),
        )
    }

    /** The table's own print target first, then the one chosen on this device, then the default. */
    internal fun selectedPrintTarget(table: TableSummary? = null): String =
        table?.printTargetDeviceId.orEmpty().ifBlank { _ui.value.selectedPrintTargetId.ifBlank { _ui.value.defaultPrintTargetId } }

    /** The product as the catalogue push expects it, without any new image upload. */
    internal fun productPayloadWithoutImageUpload(product: ProductEntity): JSONObject =
        (runCatching { JSONObject(product.rawJson) }.getOrNull() ?: JSONObject())
            .put("id", product.id).put("catalogKey", product.catalogKey).put("name", product.name)
            .put("barcode", product.barcode).put("sku", product.sku).put("category", product.category).put("unit", product.unit)
            .put("price", product.priceCents / 100.0).put("cost", product.costCents / 100.0).put("stock", product.stock)
            .put("active", product.active)
            .apply { remove("imageBase64"); remove("imageMime") }

    /** A new product identity: 64 hexadecimal characters. */
    internal fun newCatalogKey(): String = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    /**
     * Passes the action and its input to the repository's native168 and returns its result. When
     * no input is given, an empty JSON object is sent.
     */
    suspend fun native168(action: String, input: JSONObject = JSONObject()): JSONObject = repository.native168(action, input)

    /**
     * Compares barcode and sku with the code, ignoring case. addScannedCode rejects blank codes
     * before this runs.
     */
    private fun ProductEntity.matchesCode(code: String) = barcode.equals(code, true) || sku.equals(code, true)

    /**
     * A product already in the cart gets its quantity added, for example 1.0 + 2.5 = 3.5. The
     * merged line keeps the product and price it already had, and a new product is added at the
     * end.
     */
    fun add(product: ProductEntity, quantity: Double = 1.0) {
        _cart.value = if (_cart.value.any { it.product.id == product.id }) {
            _cart.value.map { if (it.product.id == product.id) it.copy(quantity = it.quantity + quantity) else it }
        } else {
            _cart.value + CartLine(product, quantity)
        }
    }

    // Entry points: each runs its job in viewModelScope.

    fun activeAccountId(): String = repository.sessions.activeAccountId.value
    /**
     * Sets the error straight away, without a job, for failures that come from outside the
     * ViewModel.
     */
    fun reportExternalError(message: String) { _ui.value = _ui.value.copy(error = message) }
    /**
     * Clears all three texts together, so dismissing a notice also hides any error.
     */
    fun clearMessage() { _ui.value = _ui.value.copy(message = "", error = "", infoMessage = "") }
    /**
     * Only the query changes here. The products flow then runs the new search.
     */
    fun search(query: String) { this.query.value = query }
    fun selectPrintTarget(id: String) { _ui.value = _ui.value.copy(selectedPrintTargetId = id) }
    fun setScannerVisible(visible: Boolean) { _ui.value = _ui.value.copy(showScanner = visible) }

    fun verifyPlayPurchase(productId: String, planKey: String, purchaseToken: String, orderId: String, obfuscatedAccountId: String) =
        perform { verifyPlayPurchaseBody(obfuscatedAccountId, productId, planKey, purchaseToken, orderId) }

    /**
     * Each plan row keeps only its id, name, price label and highlighted flag. The whole plan list
     * is replaced.
     */
    fun loadPlans() = perform {
        _ui.value = _ui.value.copy(plans = repository.publicPlans().jsonRows("plans").map {
            PlanOption(it.optString("id"), it.optString("name"), it.optString("priceLabel"), it.optBoolean("highlighted"))
        })
    }
    fun register(company: String, name: String, password: String, planId: String, document: String, phone: String, email: String, businessModule: String, deviceName: String) =
        perform { registerBody(company, name, password, planId, document, phone, email, businessModule, deviceName) }
    /**
     * After a successful login, the state is rebuilt from scratch at the PIN stage, keeping only
     * plans, products, saved accounts and company name.
     */
    fun login(email: String, password: String, deviceName: String) = perform {
        repository.login(email, password, deviceName)
        _ui.value = accountState(AuthStage.PIN, "Celular autorizado. Digite o PIN do operador.")
    }
    /**
     * The cart is emptied so lines from one company's catalogue are not charged in another.
     */
    fun switchAccount(accountId: String) = perform {
        repository.switchAccount(accountId)
        _cart.value = emptyList()
        _ui.value = accountState(AuthStage.PIN, "Empresa trocada. Digite o PIN do operador.")
    }
    /** Back to the account stage, to log in to or register another company. */
    fun openAccountStage() { _ui.value = accountState(AuthStage.ACCOUNT, "") }
    /**
     * Whether the owner must first create a PIN is decided from the code that pinAccessStatus
     * returns.
     */
    fun refreshPinAccess() = perform {
        _ui.value = _ui.value.copy(pinSetupRequired = requiresOwnerPinSetup(repository.pinAccessStatus().optString("code")))
    }
    /**
     * A success hides the PIN setup form. The message falls back to a default when the response
     * has none.
     */
    fun setupOwnerPin(password: String, pin: String) = perform {
        val response = repository.setupOwnerPin(password, pin)
        _ui.value = _ui.value.copy(pinSetupRequired = false, message = response.optString("message").ifBlank { "PIN criado. Digite o PIN para entrar." })
    }
    /**
     * A CloudException from the unlock updates pinSetupRequired from its code. It is then rethrown
     * with the text from pinFailureMessage, which perform shows as the error.
     */
    fun unlock(pin: String) = perform {
        try {
            unlockBody(pin)
        } catch (error: CloudException) {
            _ui.value = _ui.value.copy(pinSetupRequired = requiresOwnerPinSetup(error.code))
            throw IllegalStateException(pinFailureMessage(error.code, error.message.orEmpty()), error)
        }
    }
    /**
     * Locking empties the cart and returns to the PIN stage, keeping only what accountState keeps.
     */
    fun lock() = perform {
        repository.lock()
        _cart.value = emptyList()
        _ui.value = accountState(AuthStage.PIN, "")
    }
    /**
     * A full reload of the app state through loadBootstrap.
     */
    fun refresh() = perform { loadBootstrap() }
    fun loadBilling() = perform { loadBlockedBilling() }
    /**
     * The callback runs inside the job, on viewModelScope's main dispatcher, only once the
     * response has arrived. A failure skips it.
     */
    fun prepareInvoice(orderId: String, onReady: (JSONObject) -> Unit) = perform { onReady(repository.prepareInvoice(orderId)) }
    fun checkInvoiceStatus(orderId: String, onReady: (JSONObject) -> Unit) = perform { onReady(repository.invoiceStatus(orderId)) }

    // Catalogue and products.
    fun refreshProducts() = perform {
        // productsSyncing and productsSyncError are the sync state the POS shows.
        _ui.value = _ui.value.copy(productsSyncing = true)
        // On failure, the sync error is recorded for the catalogue screen and then rethrown, so
        // perform also shows it as ui.error.
        val changed = try { repository.refreshCatalogIncremental() } catch (error: Exception) {
            _ui.value = _ui.value.copy(productsSyncing = false, productsSyncError = error.message ?: "Não foi possível atualizar o catálogo.")
            throw error
        }
        // The message reports how many changes the incremental refresh returned, for example
        // "Catálogo atualizado: 3 alteração(ões)."
        _ui.value = _ui.value.copy(productsSyncing = false, productsLastSyncedAt = LocalDateTime.now().withNano(0).toString(), productsSyncError = "", message = "Catálogo atualizado: $changed alteração(ões).")
    }
    fun loadProductInsight(product: ProductEntity) = perform {
        // The insight is built from the product and its transactions fetched from the repository.
        _ui.value = _ui.value.copy(productInsight = productInsightFrom(product, repository.productTransactions(product)))
    }
    fun searchImageLibrary(query: String) = perform { _ui.value = _ui.value.copy(imageLibrary = imageLibraryFrom(repository.searchImageLibrary(query))) }
    /**
     * All checks and saving happen in saveProductBody. onSaved is passed along to it.
     */
    fun saveProduct(name: String, price: String, stock: String, cost: String, sku: String, existing: ProductEntity?, barcode: String, category: String, unit: String, ncm: String, cest: String, cfop: String, extras: JSONObject, imageBase64: String, imageMime: String, libraryImageSha256: String, onSaved: () -> Unit) =
        perform { saveProductBody(name, price, stock, cost, sku, existing, barcode, category, unit, ncm, cest, cfop, extras, imageBase64, imageMime, libraryImageSha256, onSaved) }
    fun saveStock(stockText: String, minText: String, maxText: String, base: ProductEntity) = perform { saveStockBody(stockText, minText, maxText, base) }
    fun bulkProductAction(selected: List<ProductEntity>, operation: String) = perform { bulkProductActionBody(selected, operation) }
    fun findProductForEditing(clean: String, onResult: (ProductScanResult, ProductEntity?) -> Unit) = perform { findProductForEditingBody(clean, onResult) }
    /**
     * The action object is built with this ViewModel and invoked inside the job.
     */
    fun saveCategory(existing: CategorySummary?, name: String, description: String) = perform { SaveCategoryAction(existing, name, description, this)() }
    fun savePurchase(quantityText: String, existing: PurchaseSummary?, product: ProductEntity, note: String, status: String) =
        perform { savePurchaseBody(quantityText, existing, product, note, status) }

    // Sale, Pix and receipt.
    fun checkout(payments: List<PaymentPart>, customerName: String, customerPhone: String, customerId: String = "", creditInstallments: Int = 0, creditIntervalDays: Int = 30, creditDueDate: String = "", customerDocument: String = "", fiscalRequested: Boolean = false, printReceipt: Boolean = true) =
        perform { checkoutBody(payments, customerName, customerPhone, customerId, creditInstallments, creditIntervalDays, creditDueDate, customerDocument, fiscalRequested, printReceipt) }
    /**
     * With confirm true, the request asks the backend to confirm the payment. Either way, only a
     * status of approved ends the charge.
     */
    fun checkPixStatus(confirm: Boolean = false) = perform {
        val pix = _ui.value.pix ?: error("Não há cobrança Pix pendente.")
        // The charge is looked up by saleId, or by operationId when saleId is missing, as in
        // checkoutBody.
        val status = repository.pixStatus(pix.optString("saleId", pix.optString("operationId")), confirm)
        val approved = status.optString("status") == "approved"
        // On approval, the Pix charge is cleared and the receipt held since checkout is shown.
        // While still pending, the current receipt stays as it is.
        _ui.value = _ui.value.copy(
            pix = if (approved) null else pix,
            receipt = if (approved) pendingPixReceipt else _ui.value.receipt,
            message = status.optString("message").ifBlank { if (approved) "Pagamento Pix confirmado." else "Pagamento Pix ainda pendente." }
        )
        // The held receipt is dropped only after it has been moved into the state.
        if (approved) pendingPixReceipt = null
    }
    fun retryPendingPix() = perform {
        val response = repository.retryPendingPix()
        // The response becomes the current Pix charge, and the pending-attempt flag is read again
        // from the repository.
        _ui.value = _ui.value.copy(pix = response, hasPendingPixAttempt = repository.hasPendingPixAttempt(), message = response.optString("message"))
    }
    fun confirmOfflineManualPix() = perform {
        // This needs a Pix charge on screen. The cart kept since checkout is only emptied after
        // the repository call succeeds.
        val response = repository.confirmOfflineManualPix(_ui.value.pix ?: error("Não há cobrança Pix pendente."))
        _cart.value = emptyList()
        // The receipt says whether the confirmed sale waits in the queue.
        _ui.value = _ui.value.copy(pix = null, receipt = pendingPixReceipt?.copy(queuedOffline = response.optBoolean("queued")), pendingSyncCount = repository.pendingSyncCount(), activeQuoteCheckoutId = "", message = response.optString("message"))
        // Cleared after use, so a later sale cannot show this receipt again.
        pendingPixReceipt = null
    }
    fun loadSaleDetail(sale: SaleSummary) = perform {
        // Items with no quantity default to 0.0. Money values are read in cents.
        val items = repository.saleDetail(sale.id).jsonRows("items").map {
            SaleItemSummary(it.optString("name"), it.optDouble("quantity", 0.0), it.optString("unit"), it.optLong("unitPriceCents"), it.optLong("totalCents"))
        }
        _ui.value = _ui.value.copy(saleDetailId = sale.id, saleDetailItems = items)
    }
    fun cancelSale(sale: SaleSummary, reason: String, pin: String) = perform {
        // Cancelling needs a reason and a PIN. A rejection throws, so neither the message nor the
        // reload happens.
        val response = repository.cancelSale(sale.id, reason, pin)
        _ui.value = _ui.value.copy(message = response.optString("message").ifBlank { "Venda ${sale.number} cancelada." })
        loadBootstrap()
    }
    /**
     * The request to reprint on the chosen target is handled by reprintSaleRequest.
     */
    fun reprintSale(targetId: String, sale: SaleSummary) = perform { reprintSaleRequest(targetId, sale) }
    /**
     * The report's own loading flag is cleared in the finally block, even when the request fails.
     */
    fun loadOperationsReport(from: String, to: String, devices: List<String> = emptyList(), operators: List<String> = emptyList(), shifts: List<String> = emptyList()) = perform {
        _ui.value = _ui.value.copy(operationsReportLoading = true)
        try {
            _ui.value = _ui.value.copy(operationsReport = repository.operationsReport(from, to, devices, operators, shifts))
        } finally {
            _ui.value = _ui.value.copy(operationsReportLoading = false)
        }
    }

    // Cash register and waiter shift.
    fun openCash(openingCents: Long) = perform {
        // cashOpen turns true only after the repository accepts the opening amount in cents.
        // checkoutBody refuses sales until then.
        val response = repository.openCash(openingCents)
        _ui.value = _ui.value.copy(cashOpen = true, message = response.optString("message"))
    }
    fun closeCash(closingCents: Long) = perform {
        // cashOpen turns false only when the close succeeds, which stops POS sales from this
        // device.
        val response = repository.closeCash(closingCents)
        _ui.value = _ui.value.copy(cashOpen = false, message = response.optString("message"))
    }
    fun openWaiterShift() = perform {
        // When the response has no waiterShift object, the whole response is stored as the shift.
        val response = repository.openWaiterShift()
        _ui.value = _ui.value.copy(waiterShift = response.optJSONObject("waiterShift") ?: response, message = response.optString("message"))
    }
    fun closeWaiterShift() = perform {
        // The shift is cleared locally once the backend has closed it.
        val response = repository.closeWaiterShift()
        _ui.value = _ui.value.copy(waiterShift = null, message = response.optString("message"))
    }

    // Tables.
    fun refreshTables() = perform { applyTables(repository.tables()) }
    /**
     * Creating tables with the given count and capacity is handled by createTablesBody.
     */
    fun createTables(quantity: Int, capacity: Int) = perform { createTablesBody(quantity, capacity) }
    fun renameTable(name: String, table: TableSummary) = perform { renameTableBody(name, table) }
    fun cancelTable(reason: String, pin: String, table: TableSummary) = perform { cancelTableBody(reason, pin, table) }
    /**
     * Uses the table's print target first. The table list is then read again, so the new status
     * shows.
     */
    fun updateTableStatus(table: TableSummary, status: String) = perform {
        repository.updateTableStatus(table.id, status, selectedPrintTarget(table))
        applyTables(repository.tables())
    }
    fun sendTableOrder(table: TableSummary, customerName: String, notes: String, sendToKitchen: Boolean) = perform {
        // Sends the whole cart with the table's id, code and name. The cart is emptied only after
        // the send succeeds.
        val response = repository.sendTableOrder(table.id, table.code, table.name, _cart.value, customerName, notes, sendToKitchen, selectedPrintTarget(table))
        _cart.value = emptyList()
        _ui.value = _ui.value.copy(message = response.optString("message").ifBlank { "Pedido enviado para ${table.name}." })
        // A tables snapshot in the response is used when present, so no second request is needed.
        // Otherwise the tables are fetched.
        applyTables(response.optJSONObject("tablesSnapshot") ?: repository.tables())
    }
    fun printTableConference(table: TableSummary) = perform {
        // The conference print goes to the table's own target first, as chosen by
        // selectedPrintTarget.
        val response = repository.printTableConference(table.id, selectedPrintTarget(table))
        _ui.value = _ui.value.copy(message = response.optString("message").ifBlank { "Conferência de ${table.name} enviada para impressão." })
    }
    /**
     * Unlike the POS checkout, printReceipt defaults to false here.
     */
    fun checkoutTableSale(payments: List<PaymentPart>, table: TableSummary, customerId: String, customerName: String, customerPhone: String, creditInstallments: Int, creditIntervalDays: Int, creditDueDate: String, customerDocument: String = "", fiscalRequested: Boolean = false, printReceipt: Boolean = false) =
        perform { checkoutTableSaleBody(payments, table, customerId, customerName, customerPhone, creditInstallments, creditIntervalDays, creditDueDate, customerDocument, fiscalRequested, printReceipt) }

    // Quotes.
    fun changeQuoteStatus(quote: MobileQuote, status: String) = perform { changeQuoteStatus(status, quote) }
    /**
     * Submitting a quote moves it to analysis, one of the two statuses checkoutBody accepts when
     * charging a quote.
     */
    fun submitQuote(quote: MobileQuote) = perform { changeQuoteStatus("analysis", quote) }
    /**
     * Sets the status back to draft, saves the quote and shows the quote number with "Rascunho".
     */
    fun sendQuoteBackToDraft(quote: MobileQuote) = perform { saveQuoteAndList(quote.copy(status = "draft"), "${quote.number}: Rascunho.") }
    /**
     * Saves the same quote again, which repeats its online publication.
     */
    fun retryQuotePublish(quote: MobileQuote) = perform { saveQuoteAndList(quote, "Orçamento ${quote.number} publicado.") }
    /**
     * Clears the publish error in the local state only. Nothing is sent to the repository.
     */
    fun dismissQuotePublishError(quote: MobileQuote) {
        _ui.value = _ui.value.copy(quotes = _ui.value.quotes.map { if (it.id == quote.id) it.copy(publishError = "") else it })
    }
    /**
     * Only shows the note as a message.
     */
    fun recordQuoteEvent(quote: MobileQuote, event: String, note: String) { _ui.value = _ui.value.copy(message = note) }
    /**
     * Builds a new quote from the cart and the contact's fields, blank when there is no contact.
     * submit saves it straight into analysis. The cart is emptied only after the save succeeds.
     */
    fun saveQuoteFromCart(contact: BusinessContact?, title: String, validUntil: String, submit: Boolean) = perform {
        val quote = MobileQuote.create(_cart.value, contact?.id.orEmpty(), contact?.name.orEmpty(), contact?.phone.orEmpty(), contact?.email.orEmpty(), title, validUntil, if (submit) "analysis" else "draft")
        saveQuoteAndList(quote, "Orçamento ${quote.number} salvo.")
        _cart.value = emptyList()
    }
    /**
     * Saves the quote, then reloads the full quote list. A publish error still counts as saved on
     * the device, and the message says publication must be repeated.
     */
    private suspend fun saveQuoteAndList(quote: MobileQuote, done: String) {
        val saved = repository.saveQuote(quote, _ui.value.companyDetails)
        _ui.value = _ui.value.copy(quotes = repository.quotes(), message = if (saved.publishError.isBlank()) done else "Orçamento salvo no aparelho. A publicação online precisa ser repetida: ${saved.publishError}")
    }
    /** Puts the quote's lines in the cart, priced as now, and marks the quote as the one being charged. */
    fun prepareQuoteCharge(quote: MobileQuote, onReady: () -> Unit) = perform {
        // The cart is replaced by the quote's lines as the repository prices them now. Any earlier
        // cart content is lost.
        _cart.value = repository.quoteCartLines(quote)
        saleCustomer.value = saleContact(quote.customerId, quote.customerName, quote.customerPhone, "", quote.customerEmail)
        // From here, checkoutBody checks the sale against this quote's total and status.
        chargingQuoteId = quote.id
        // Runs only after the cart, customer and quote link are all set.
        onReady()
    }
    /**
     * The same as prepareQuoteCharge, with nothing to do afterwards.
     */
    fun openQuoteForSale(quote: MobileQuote) = prepareQuoteCharge(quote) {}
    /** Starts loading the quote into the sale; returns the text to show. */
    fun restoreQuoteToOpenSale(quote: MobileQuote, customers: List<BusinessContact>): String {
        // Only launches the job. The text below is returned right away, before the quote has
        // loaded or even if loading fails.
        prepareQuoteCharge(quote) {}
        return "Orçamento ${quote.number} aberto no PDV."
    }
    /** Approves the quote and records its total as a receivable for the quote's customer; returns the text to show. */
    fun approveQuoteAndCreateReceivable(quote: MobileQuote, customers: List<BusinessContact>): String {
        // Runs as a job, and the approval text below is returned before it finishes.
        perform {
            // The status change comes first. If it throws, no receivable is created.
            changeQuoteStatus("approved", quote)
            val customer = customers.firstOrNull { it.id == quote.customerId }
            // The amount is sent in currency units, so 12345 cents becomes 123.45. The due date is
            // the quote's valid-until date. A customer not found in the given list falls back to
            // the quote's own id and name.
            val payload = JSONObject().put("id", "").put("description", "Orçamento ${quote.number}").put("type", "receivable")
                .put("amount", quote.totalCents / 100.0).put("dueDate", quote.validUntil).put("status", "open")
                .put("customerId", customer?.id ?: quote.customerId).put("customerName", customer?.name ?: quote.customerName)
            // The receivable goes through the generic business mutation endpoint as an account
            // entity.
            val result = repository.mutateBusiness("account", payload = payload)
            _ui.value = _ui.value.copy(message = result.optString("message").ifBlank { "Orçamento aprovado e conta a receber enviada ao Host." })
        }
        return "Orçamento ${quote.number} aprovado."
    }

    // Service orders.
    fun refreshServiceOrders() = perform { _ui.value = _ui.value.copy(serviceOrders = repository.serviceOrders()) }
    fun saveServiceOrder(order: MobileServiceOrder, onSaved: () -> Unit) = perform {
        // The order is saved with the current operator's name. The order list is then read again
        // before onSaved runs.
        val saved = repository.saveServiceOrder(order, _ui.value.operatorName)
        _ui.value = _ui.value.copy(serviceOrders = repository.serviceOrders(), message = "Ordem ${saved.number} salva.")
        onSaved()
    }
    /**
     * Runs right away, not as a job. It replaces the cart with the order's lines and quantities.
     */
    fun prepareServiceCharge(order: MobileServiceOrder, onReady: () -> Unit) {
        _cart.value = order.lines.map { CartLine(it.product, it.quantity) }
        // Customer id, phone and document come from the order's raw data. saleContact returns no
        // customer when the name is blank and no registered customer matches.
        saleCustomer.value = order.data.let { saleContact(it.optString("customerId"), order.customerName, it.optString("customerPhone"), it.optString("customerDocument"), "") }
        // Cleared so a service charge is never checked against, or linked to, a quote.
        chargingQuoteId = ""
        onReady()
    }
    /** The registered customer of that id, else one made of the given fields; none without a name. */
    private fun saleContact(id: String, name: String, phone: String, document: String, email: String): BusinessContact? =
        _ui.value.customers.firstOrNull { id.isNotBlank() && it.id == id } ?: BusinessContact(id, name, document, phone, email).takeIf { name.isNotBlank() }

    // Customers, suppliers, finance, employees and devices.
    fun saveContact(entity: String, existing: BusinessContact?, name: String, document: String, phone: String, email: String, address: CustomerAddress168, onSaved: (BusinessContact) -> Unit) =
        perform { SaveContactAction(entity, document, this, existing, name, phone, email, address, onSaved)() }
    /**
     * On failure, financeSyncError is set for the finance screen. getOrThrow then rethrows, so
     * perform also sets ui.error.
     */
    fun refreshFinance() = perform {
        runCatching { loadBootstrap() }.onFailure { _ui.value = _ui.value.copy(financeSyncError = it.message.orEmpty()) }.getOrThrow()
    }
    fun saveAccount(existing: FinanceSummary?, amount: String, recurrence: String, installments: Int, intervalDays: Int, dueAt: String, title: String, kind: String, status: String) =
        perform { saveAccountRequest(existing, amount, recurrence, installments, intervalDays, dueAt, title, kind, status) }
    /**
     * Settles an entry as paid in one installment. The amount is formatted with Locale.ROOT so the
     * decimal point is always a dot, for example 1999 cents gives "19.99".
     */
    fun settleFinanceEntry(entry: FinanceSummary) = perform {
        saveAccountRequest(entry, String.format(Locale.ROOT, "%.2f", entry.amountCents / 100.0), entry.recurrence, 1, 30, entry.dueAt, entry.title, entry.kind, "paid")
    }
    /**
     * The employee list is rebuilt from the repository response.
     */
    fun refreshEmployees() = perform { _ui.value = _ui.value.copy(employees = employeesFrom(repository.employees())) }
    fun saveEmployee(name: String, adminPin: String, existing: EmployeeSummary?, role: String, active: Boolean, permissions: Set<String>, pin: String) =
        perform { saveEmployeeRecord(name, adminPin, existing, role, active, permissions, pin) }
    /**
     * Removing a device is handled by removeDeviceBody.
     */
    fun removeDevice(device: DeviceOption) = perform { removeDeviceBody(device) }
    fun claimHost() = perform {
        // After this device claims the Host role, the app state is reloaded so the change shows
        // up.
        val response = repository.claimHost()
        loadBootstrap()
        _ui.value = _ui.value.copy(message = response.optString("message").ifBlank { "Este aparelho agora é o Host." })
    }

    // Settings.
    fun saveCheckoutSettings(methods: List<PaymentMethodOption>, allowNegative: Boolean, enabled: Set<String>, quick: Set<String>) =
        perform { SaveCheckoutSettingsAction(methods, this, allowNegative, enabled, quick)() }
    /**
     * Reads the payment settings for the settings screen.
     */
    fun loadPaymentSettings() = perform { _ui.value = _ui.value.copy(paymentSettings = repository.paymentSettings()) }
    fun savePaymentProvider(provider: String, payload: JSONObject) = perform {
        // mercadopago and pix-manual have their own endpoints. Any other provider name is saved as
        // bank settings under that name.
        val response = when (provider) {
            "mercadopago" -> repository.saveMercadoPago(payload)
            "pix-manual" -> repository.saveManualPix(payload)
            else -> repository.saveBankSettings(provider, payload)
        }
        _ui.value = _ui.value.copy(paymentSettings = repository.paymentSettings(), message = response.optString("message").ifBlank { "Configuração salva." })
    }
    fun testPaymentProvider(provider: String) = perform {
        // Only mercadopago has its own test call. Any other provider is tested as bank settings.
        val response = if (provider == "mercadopago") repository.testMercadoPago() else repository.testBankSettings(provider)
        _ui.value = _ui.value.copy(message = response.optString("message").ifBlank { "Conexão testada." })
    }
    /**
     * Saves the Pix mode and shows the response message, or a default one.
     */
    fun savePixPreference(mode: String) = perform {
        _ui.value = _ui.value.copy(message = repository.savePixPreference(mode).optString("message").ifBlank { "Preferência de Pix salva." })
    }
    /**
     * Loads the fiscal config and the training-mode flag together, in two repository calls.
     */
    fun loadFiscal() = perform {
        _ui.value = _ui.value.copy(fiscalConfig = repository.fiscalConfig(), fiscalTrainingMode = repository.fiscalTrainingMode().optBoolean("trainingMode"))
    }
    fun saveFiscalConfig(payload: JSONObject) = perform {
        val response = repository.saveFiscalConfig(payload)
        _ui.value = _ui.value.copy(fiscalConfig = repository.fiscalConfig(), message = response.optString("message").ifBlank { "Configuração fiscal salva." })
    }
    /**
     * The local flag takes the requested value only after the save succeeds.
     */
    fun saveFiscalTrainingMode(training: Boolean) = perform {
        val response = repository.saveFiscalTrainingMode(training)
        _ui.value = _ui.value.copy(fiscalTrainingMode = training, message = response.optString("message").ifBlank { "Modo de treinamento atualizado." })
    }
    /**
     * Loads the auto parts preferences into the state.
     */
    fun loadAutoPartsPreferences() = perform { _ui.value = _ui.value.copy(autoPartsPreferences = repository.autoPartsPreferences()) }
    fun saveAutoPartsCatalogTypes(types: Set<String>) = perform { saveAutoPartsCatalogTypesRequest(types) }
    fun createStorefrontAndPublish(slug: String, templateKey: String) = perform { createStorefrontAndPublishBody(slug, templateKey) }
    /**
     * After saving, the storefront is read again, so the state matches what was stored.
     */
    fun saveStorefront(config: JSONObject) = perform {
        val response = repository.saveStorefront(config)
        _ui.value = _ui.value.copy(storefront = repository.storefront(), message = response.optString("message").ifBlank { "Catálogo salvo." })
    }
    /**
     * The checking flag is cleared in the finally block, even when fetching the update manifest
     * fails.
     */
    fun checkAppUpdate() = perform {
        _ui.value = _ui.value.copy(appUpdateChecking = true)
        try {
            _ui.value = _ui.value.copy(appUpdate = appUpdateFrom(repository.androidUpdateManifest()))
        } finally {
            _ui.value = _ui.value.copy(appUpdateChecking = false)
        }
    }
    /**
     * The deletion request needs the password and the confirmation text. Only the response
     * message, or a default text, changes in the state.
     */
    fun requestAccountDeletion(password: String, confirmation: String) = perform {
        _ui.value = _ui.value.copy(message = repository.requestAccountDeletion(password, confirmation).optString("message").ifBlank { "Pedido de exclusão da conta enviado." })
    }
}
