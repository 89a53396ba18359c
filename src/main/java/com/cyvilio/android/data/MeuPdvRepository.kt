/*
 * Connects the app's screens to the cloud API, a per-account Room database and the secure session
 * store, with offline fallbacks for most writes. Almost every method reads a session snapshot,
 * sends its account token, operator token and device fingerprint to CloudApi, and often rechecks
 * afterwards that the active account did not change while the call was in flight. When a write
 * cannot reach the server for a transient reason, it goes into the outbox with the creating
 * operator's identity bound to it; a WorkManager job later drains the outbox through syncPending.
 * An offline bootstrap snapshot, a catalog revision cursor, a pending native operation record and
 * a pending Pix attempt are kept between calls. Six mutexes keep the read-check-write sequences on
 * each of these from interleaving within one repository instance.
 */
package com.cyvilio.android.data

import android.content.Context
import android.util.Base64
import androidx.room.withTransaction
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.cyvilio.android.MobileQuote
import com.cyvilio.android.MobileServiceOrder
import com.cyvilio.android.QuotePdf
import com.cyvilio.android.network.CloudApi
import com.cyvilio.android.network.CloudException
import com.cyvilio.android.serviceStatuses
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The context opens the per-account databases, schedules WorkManager jobs and renders quote PDFs.
 * The repository keeps no business data in fields; everything lives in the session store or in the
 * database named by the session snapshot.
 */
class MeuPdvRepository(
    private val context: Context,
    internal val api: CloudApi,
    val sessions: SecureSessionStore,
) {
    /**
     * Held across the whole write path of native168, so only one write at a time can create,
     * replay or clear the single "native168_pending" record.
     */
    private val native168Mutex = Mutex()
    /**
     * Makes the revision check and the save in saveServiceOrder happen as one step for callers on
     * this instance, so two edits cannot both pass the same revision.
     */
    private val serviceMutex = Mutex()
    /**
     * Shared by bootstrap and refreshCatalogIncremental so two catalog pulls cannot read and
     * advance "catalog_revision" at the same time. Kotlin's Mutex is not reentrant, so code that
     * already holds it must not call either method again.
     */
    private val catalogMutex = Mutex()
    /**
     * Guards the read-modify-write of the whole quote list in upsertQuote; without it, two
     * concurrent saves could each drop the other's quote.
     */
    private val quoteMutex = Mutex()
    /**
     * Lets only one outbox drain run at a time, so the same queued operation is not sent twice by
     * overlapping workers.
     */
    private val syncMutex = Mutex()
    /**
     * Serializes cash open and close so two taps cannot both see "no cash open" in the cached
     * bootstrap and open two sessions.
     */
    private val cashMutex169 = Mutex()

    /**
     * Runs one named server action. Read-only actions are fetched and cached by request hash, with
     * a cache fallback on transient failures. Every other action goes through a pending-operation
     * record, so a request whose answer was lost is replayed with its original operationId instead
     * of being run twice. An operator token is required before anything is sent.
     */
    suspend fun native168(action: String, input: JSONObject = JSONObject()): JSONObject {
        val session = sessions.read()
        require(session.operatorToken.isNotBlank()) { "Confirme o PIN do operador." }
        val dao = dao(session)
        // Re-parses the input so the keys added here, and the operationId added later, never
        // change the caller's object.
        val payload = JSONObject(input.toString())
            .put("action", action)
            .put("fingerprint", sessions.fingerprint)
        // Only these seven actions use the cache path. Any other action string, including unknown
        // ones, is treated as a write.
        val readOnly = action in setOf("pricing.get", "gas.list", "customers.stats", "customers.history", "branches.list", "branches.catalog", "branches.debts")
        if (readOnly) {
            // The key is the SHA-256 of the full payload text, as 64 lowercase hex characters.
            // Action, fingerprint and every input field take part, so each distinct query has its
            // own cached row and two different queries never share one.
            val key = "native168:" + MessageDigest.getInstance("SHA-256").digest(payload.toString().toByteArray()).joinToString("") { "%02x".format(it) }
            try {
                return api.native168(session.accountToken, session.operatorToken, payload).apply {
                    // If the account was switched while the request was in flight, the response is
                    // neither cached nor returned. The IllegalArgumentException thrown here is not
                    // an IOException or a CloudException, so the catch below rethrows it instead
                    // of serving the cache.
                    require(sessions.activeAccountId.value == session.accountId) { "A empresa foi alterada." }
                    // The fetch time is stored inside the cached JSON, so a copy served later from
                    // cache still shows when it was actually fetched.
                    put("cachedAt", System.currentTimeMillis())
                    dao.saveState(AppStateEntity(key, toString()))
                }
            } catch (error: Exception) {
                // Cancellation is rethrown first, so a cancelled coroutine ends instead of being
                // answered from the cache.
                if (error is CancellationException) throw error
                // Only network failures and transient server errors fall back to the cached copy
                if (error !is IOException && (error !is CloudException || error.status !in setOf(408, 429, 502, 503, 504))) throw error
                // With no cached copy for this exact payload, the original error is thrown. For
                // example, a 503 with a cached row returns that row marked offlineCache, while a
                // 500 is rethrown without looking at the cache.
                return JSONObject(dao.state(key) ?: throw error).put("offlineCache", true)
            }
        }
        native168Mutex.withLock {
            // The intent never includes adminPin. The stored pending record therefore never holds
            // a PIN, and two requests that differ only in the PIN count as the same intent.
            val intent = JSONObject(payload.toString()).apply { remove("adminPin") }
            // A cleared record is saved as an empty string rather than deleted, so blank also
            // means "nothing pending".
            val pending = dao.state("native168_pending")?.takeIf(String::isNotBlank)?.let(::JSONObject)
            // A pending record with a different intent means an earlier write never got an answer.
            // That write is replayed instead of the new one. A pending record with the same intent
            // falls through and reuses its id below.
            if (pending != null && pending.getString("intent") != intent.toString()) {
                // An earlier operation never got an answer: resend it with its original id instead of running the new one
                val previous = JSONObject(pending.getString("intent"))
                    .put("operationId", pending.getString("operationId"))
                // For these two actions the replay needs a PIN that was removed from the stored
                // intent. The caller must repeat the same action with a PIN, otherwise this throws
                // before anything is sent.
                if (previous.optString("action") in setOf("gas.cancel", "stock.entry")) {
                    require(action == previous.optString("action") && input.optString("adminPin").isNotBlank()) {
                        "Há uma operação sem resposta. Abra novamente a mesma operação e confirme o PIN para recuperar o resultado."
                    }
                    // The PIN from the current call is put back into the replayed request only. It
                    // is not written to the pending record.
                    previous.put("adminPin", input.getString("adminPin"))
                }
                try {
                    // The replay's response is thrown away; only its success matters, and success
                    // clears the pending record.
                    api.native168(session.accountToken, session.operatorToken, previous)
                    dao.saveState(AppStateEntity("native168_pending", ""))
                } catch (error: CloudException) {
                    // Definite rejections clear the record so it is not replayed forever. Any
                    // other status, such as 503, and any non-CloudException error leave it, so the
                    // next write call tries the replay again.
                    if (error.status in setOf(400, 401, 403, 409, 422)) dao.saveState(AppStateEntity("native168_pending", ""))
                    throw error
                }
                // Even after a successful replay this throws. The new operation is never sent in
                // the same call, and the user has to check the list and submit it again.
                throw IllegalStateException("A operação anterior foi recuperada sem duplicar. Atualize a lista e confira o resultado antes de continuar.")
            }
            // Reuse the pending id for the same intent so a retry is not duplicated on the server
            val operationId = pending?.optString("operationId") ?: UUID.randomUUID().toString()
            // The record is written before the request leaves, so if the app dies or the response
            // is lost, the next call finds it and replays with the same operationId.
            dao.saveState(AppStateEntity("native168_pending", JSONObject().put("operationId", operationId).put("intent", intent.toString()).toString()))
            try {
                // operationId is added to the payload itself, not to the intent copied earlier, so
                // the stored intent still compares cleanly with the next call's intent.
                val result = api.native168(session.accountToken, session.operatorToken, payload.put("operationId", operationId))
                dao.saveState(AppStateEntity("native168_pending", ""))
                // The pending record is cleared before this check. An account switch during the
                // call therefore reports an error even though the server applied the operation,
                // and the operation is not replayed.
                require(sessions.activeAccountId.value == session.accountId) { "Operação salva na empresa original. Atualize a empresa atual." }
                return result
            } catch (error: Exception) {
                // Uses the same rejection statuses as the replay branch. For example, 422 clears
                // the record and a timeout keeps it, so the next identical call reuses its
                // operationId.
                if (error is CloudException && error.status in setOf(400, 401, 403, 409, 422)) dao.saveState(AppStateEntity("native168_pending", ""))
                throw error
            }
        }
    }

    /**
     * Builds the items array in cart order, one saleLineJson object per line; an empty list gives
     * an empty array.
     */
    fun nativeSaleItems168(lines: List<CartLine>): JSONArray = JSONArray().apply {
        lines.forEach { put(saleLineJson(it)) }
    }

    /**
     * Opens the database named by the snapshot. Callers that already read a snapshot pass it in,
     * so the database they write to matches the tokens they send even if the active account
     * changes meanwhile.
     */
    internal fun dao(session: SessionSnapshot = sessions.read()): MeuPdvDao =
        AppDatabase.get(context, session.databaseName).dao()

    /**
     * Lists service orders only from local state. No network call is made, yet both tokens must be
     * present.
     */
    suspend fun serviceOrders(): List<MobileServiceOrder> {
        val session = sessions.read()
        require(session.accountToken.isNotBlank() && session.operatorToken.isNotBlank()) {
            "Entre na conta e confirme o PIN antes de abrir a assistência."
        }
        val offlineDao = dao(session)
        return offlineDao.serviceOrderRows().map { MobileServiceOrder(it.value) }
            .sortedWith(ServiceOrdersByUpdatedAtDescending())
    }

    /**
     * Validates a service order, appends a history event, bumps its revision and stores it locally
     * under the order's id. The whole sequence runs under serviceMutex, and a failed check leaves
     * the stored copy unchanged.
     */
    suspend fun saveServiceOrder(order: MobileServiceOrder, operator: String): MobileServiceOrder = serviceMutex.withLock {
        val session = sessions.read()
        require(session.accountToken.isNotBlank() && session.operatorToken.isNotBlank()) {
            "Entre na conta e confirme o PIN antes de abrir a assistência."
        }
        val offlineDao = dao(session)
        val json = order.data
        require(json.optString("customerName").isNotBlank() && json.optString("defect").isNotBlank()) {
            "Informe o cliente e o defeito relatado."
        }
        // The status must be one of the keys of the serviceStatuses map. An empty or unknown
        // status fails.
        require(serviceStatuses.containsKey(json.optString("status"))) { "Situação inválida." }
        // A default of -1 makes a missing or non-numeric warranty fail the range check. For
        // example, 30 passes and 4000 fails.
        val warranty = json.optInt("warrantyDays", -1)
        require(warranty in 0..3650) { "Informe a garantia em dias, de 0 a 3650." }
        // Only validates the date format; the parsed value is discarded.
        json.optString("dueDate").takeIf(String::isNotBlank)?.let(LocalDate::parse)
        // Service orders are kept as JSON text in the generic app state table, one row per order
        // id.
        val key = "service_order165:${order.id}"
        val previous = offlineDao.state(key)?.let(::JSONObject)
        // Optimistic concurrency check. With a stored revision of 3, an edit that loaded revision
        // 3 saves as 4, while a stale edit still at 2 is refused. A new order, with nothing stored
        // yet, skips the check.
        require(previous == null || previous.optInt("revision") == json.optInt("revision")) {
            "Esta ordem mudou. Feche e abra novamente para editar."
        }
        // Once a quote is linked, the items and customer can no longer change.
        require(previous?.optString("quoteId").isNullOrBlank() ||
            (previous!!.optJSONArray("items").toString() == json.optJSONArray("items").toString() &&
                previous.optString("customerId") == json.optString("customerId"))) {
            "Os itens já estão vinculados a uma cobrança."
        }
        // The count of parsed lines must equal the raw item count. Otherwise an item that could
        // not be read would be dropped from the saved order, so the save is refused.
        val items = json.optJSONArray("items") ?: JSONArray()
        require(order.lines.size == items.length()) {
            "Há um item antigo incompleto; a ordem foi preservada."
        }
        // Each quantity must be finite, above zero and at most 99999. For unit "UN", in any letter
        // case, it must also be whole: 2.5 UN is refused while 2.5 KG passes.
        order.lines.forEach { line ->
            val valid = line.quantity.isFinite() && line.quantity > 0.0 && line.quantity <= 99999.0 &&
                (line.product.unit.uppercase(Locale.ROOT) != "UN" || line.quantity % 1.0 == 0.0)
            require(valid) { "Confira as quantidades dos itens." }
        }
        // The event is appended to the existing history. Its note depends only on whether a stored
        // copy existed, not on what changed.
        val events = json.optJSONArray("events") ?: JSONArray()
        events.put(JSONObject()
            .put("at", System.currentTimeMillis())
            .put("status", json.optString("status"))
            .put("operator", operator)
            .put("note", if (previous == null) "Ordem recebida" else "Ordem atualizada"))
        json.put("events", events)
            .put("updatedAt", System.currentTimeMillis())
            .put("revision", json.optInt("revision") + 1)
        offlineDao.saveState(AppStateEntity(key, json.toString()))
        // The result is rebuilt from the saved text, so the caller gets back exactly what was
        // stored, including the new revision and event.
        MobileServiceOrder(json.toString())
    }

    /**
     * Loads the whole quote list from one app state row. A blank row means no quotes. Unreadable
     * text throws instead of returning an empty list, so upsertQuote cannot overwrite the stored
     * history with a shorter one.
     */
    suspend fun quotes(): List<MobileQuote> {
        val raw = dao().state(quoteStateKey).orEmpty()
        if (raw.isBlank()) return emptyList()
        val loaded = runCatching { JSONArray(raw) }
            .getOrElse { error ->
                throw IllegalStateException(
                    "O histórico local de orçamentos não pôde ser lido. Nenhum dado será sobrescrito.",
                    error
                )
            }
        // mapNotNull drops entries that are not JSON objects and those for which
        // MobileQuote.fromJson returns null.
        val parsed = (0 until loaded.length()).mapNotNull { index ->
            loaded.optJSONObject(index)?.let(MobileQuote::fromJson)
        }
        // If any entry was dropped, the whole read fails. Saving after a partial read would
        // silently erase the unreadable quotes.
        require(parsed.size == loaded.length()) {
            "Há um orçamento antigo incompleto neste aparelho. O histórico foi preservado; procure o suporte antes de salvar outro."
        }
        return parsed.sortedWith(QuotesByCreatedAtDescending())
    }

    /**
     * Writes the given quote first, followed by every other stored quote with a different id, so
     * saving an existing quote replaces it. Because it goes through quotes(), an unreadable or
     * incomplete history makes it throw before anything is written.
     */
    private suspend fun upsertQuote(quote: MobileQuote) {
        quoteMutex.withLock {
            val rows = quotes().filterNot { it.id == quote.id }
            val array = JSONArray().put(quote.toJson())
            rows.forEach { array.put(it.toJson()) }
            dao().saveState(AppStateEntity(quoteStateKey, array.toString()))
        }
    }

    /**
     * Saves the quote locally, then tries to render its PDF and publish it. The outcome is written
     * back into the same stored record: links on success, an error message on failure. The local
     * save happens first, so a publish failure never loses the quote. Every failure, including a
     * missing account token, ends up as publishError instead of an exception.
     */
    suspend fun saveQuote(quote: MobileQuote, company: JSONObject?): MobileQuote {
        upsertQuote(quote)
        val session = sessions.read()
        val published = runCatching {
            require(session.accountToken.isNotBlank()) { "Entre na conta para publicar o orçamento." }
            val pdfData = withContext(Dispatchers.IO) {
                // PDF rendering and reading its bytes run on the IO dispatcher to keep that work
                // off the caller's thread.
                QuotePdf.create(context, quote, company).readBytes()
            }
            api.publishQuote(
                accountToken = session.accountToken,
                fingerprint = sessions.fingerprint,
                quote = quote.toCloudJson(),
                pdfBase64 = Base64.encodeToString(pdfData, Base64.NO_WRAP),
            )
        }.fold(
            onSuccess = {
                quote.copy(
                    publicUrl = it.optString("publicUrl"),
                    downloadUrl = it.optString("downloadUrl"),
                    publishError = "",
                )
            },
            onFailure = {
                quote.copy(
                    publishError = it.message ?: "Sem conexão com o Cloud. O PDF continua disponível neste aparelho.",
                )
            },
        )
        // The second upsert replaces the first by id, so the list ends with one record for this
        // quote.
        upsertQuote(published)
        return published
    }

    /**
     * Turns quote lines back into cart lines using the current catalog. Only approved or analysis
     * quotes can be charged. The first line whose product is missing, inactive or repriced stops
     * the whole conversion with that product's name.
     */
    suspend fun quoteCartLines(quote: MobileQuote): List<CartLine> {
        require(quote.status == "approved" || quote.status == "analysis") {
            "Este orçamento não pode ser cobrado neste estado."
        }
        val dao = dao()
        return quote.lines.map { line ->
            val saved = line.product
            // An unparsable stored product falls back to an empty object, so the base id then
            // comes from the id split below.
            val payload = runCatching { JSONObject(saved.rawJson) }.getOrDefault(JSONObject())
            // Uses the stored base product id, or else the part of the saved id before
            // "::variant::". For example, "p1::variant::red" looks up "p1".
            val productId = payload.optString("_baseProductId").ifBlank {
                saved.id.substringBefore("::variant::")
            }
            val current = dao.findProductById(productId)
                ?: error("${saved.name} foi removido do catálogo. Revise o orçamento antes de cobrar.")
            require(current.active) {
                "${saved.name} está inativo. Revise o orçamento antes de cobrar."
            }
            val cartProduct = current.forSavedQuote(saved)
            // Prices are compared exactly in cents after forSavedQuote. Any change, even one cent,
            // requires a new quote.
            require(cartProduct.priceCents == saved.priceCents) {
                "O preço de ${saved.name} mudou. Crie um orçamento atualizado antes de cobrar."
            }
            CartLine(cartProduct, line.quantity)
        }
    }

    /**
     * flatMapLatest on the active account id means that switching accounts cancels the running
     * product flow and starts a new one for the new account.
     */
    fun products(query: String, includeInactive: Boolean = false): Flow<List<ProductEntity>> =
        sessions.activeAccountId.flatMapLatest {
        flow { emitProducts(it, this@MeuPdvRepository, includeInactive, query) }
    }

    /**
     * Trimmed input; a blank code returns null without touching the database. Unlike
     * findEditableProductByCode, it uses the findVariantCandidates query and passes no extra flag
     * to matchProductCode.
     */
    suspend fun findProductByCode(code: String): ProductEntity? {
        val normalized = code.trim()
        if (normalized.isBlank()) return null
        val candidates = dao().findVariantCandidates(normalized)
        return matchProductCode(candidates, normalized)
    }

    /**
     * Same flow as findProductByCode, but it queries findAnyVariantCandidates and passes true as
     * the third argument of matchProductCode.
     */
    suspend fun findEditableProductByCode(code: String): ProductEntity? {
        val normalized = code.trim()
        if (normalized.isBlank()) return null
        val candidates = dao().findAnyVariantCandidates(normalized)
        return matchProductCode(candidates, normalized, true)
    }

    /**
     * Builds the server's line format from a cart line. Values prefixed with an underscore come
     * from the product's raw JSON, so any parse failure makes them fall back to false, 0, 0.0 or
     * an empty string.
     */
    private fun saleLineJson(line: CartLine): JSONObject {
        val raw =
            try {
                JSONObject(line.product.rawJson)
            } catch (_: Throwable) {
                JSONObject()
            }
        return JSONObject()
            .put("productId", line.product.baseProductId())
            .put("catalogKey", line.product.catalogKey)
            .put("name", line.product.name)
            .put("barcode", line.product.barcode)
            .put("sku", line.product.sku)
            .put("unit", line.product.unit)
            .put("quantity", line.quantity)
            .put("unitPrice", line.product.priceCents / 100.0)
            .put("creditMode", raw.optBoolean("_creditMode", false))
            .put("posSurchargeApplied", raw.optBoolean("_surchargeApplied", false))
            .put("posSurchargePercent", raw.optDouble("_surchargePercent", 0.0))
            .put("pricedAt169", raw.optLong("_pricedAt169", 0L))
            .put("timePricingQuote169", raw.optJSONObject("_timePricingQuote169"))
            .put("fractionMode", line.product.fractionMode())
            .put("stockMultiplier", line.product.stockMultiplier())
            .put("stockQuantity", line.physicalQuantity())
            .put("variantId", raw.optString("_selectedVariantId", ""))
            .put("variantName", raw.optString("_selectedVariantName", ""))
            .put("variantSku", raw.optString("_selectedVariantSku", ""))
            .put("variantBarcode", raw.optString("_selectedVariantBarcode", ""))
    }

    /**
     * The code comes from the server. getString throws a JSONException if the response has no
     * "code".
     */
    suspend fun generateInternalProductCode(): String = run {
        val session = sessions.read()
        val response = api.generateInternalProductCode(session.accountToken, session.operatorToken, sessions.fingerprint)
        response.getString("code")
    }

    suspend fun publicPlans(): JSONObject = api.plans()

    suspend fun androidUpdateManifest(): JSONObject = api.androidUpdateManifest()

    /**
     * Creates an account, then signs in, resets the local catalog, registers this device and
     * returns the resulting session. If registration returns no token, a login with the same email
     * and password supplies one.
     */
    suspend fun registerAccount(payload: JSONObject, deviceName: String): SessionSnapshot = run {
        val response = api.registerAccount(payload)
        val token = response.optString("token")
        val accountToken =
            if (token.isNotBlank()) {
                token
            } else {
                // Quando o backend nao devolve token no cadastro, o app entra logo apos criar a conta.
                api.login(payload.getString("email"), payload.getString("password")).getString("token")
            }
        val user = response.optJSONObject("user")
        // Values the server sends win. Blank or missing ones fall back to what the user typed.
        val email = user?.optString("email").orEmpty().ifBlank { payload.optString("email") }
        val companyName = user?.optString("tenantName").orEmpty().ifBlank { payload.optString("companyName") }
        val tenantId = user?.optString("tenantId").orEmpty()
        sessions.saveAccount(accountToken, email, companyName, tenantId)
        // Runs after saveAccount because resetCatalogForAccount opens the database through dao(),
        // which reads the session as it is at that moment.
        resetCatalogForAccount()
        // The account id is read after saving, so the device record is tied to the account that
        // was just stored.
        val accountId = sessions.read().accountId
        val device = api.registerDevice(accountToken, sessions.fingerprint, deviceName)
        val deviceBody = device.getJSONObject("device")
        sessions.saveDevice(deviceBody.getString("id"), deviceBody.optString("name", deviceName), accountId)
        // Re-reads the session so the returned snapshot holds both the account and the device just
        // saved.
        sessions.read()
    }

    /**
     * Same sequence as registerAccount, but from a login, and it returns the device registration
     * response instead of the session. A blank tenant name stays blank; there is no typed value to
     * fall back on.
     */
    suspend fun login(email: String, password: String, deviceName: String): JSONObject = run {
        val response = api.login(email, password)
        val accountToken = response.getString("token")
        val user = response.optJSONObject("user")
        val accountEmail = user?.optString("email").orEmpty().ifBlank { email }
        val tenantName = user?.optString("tenantName").orEmpty()
        val tenantId = user?.optString("tenantId").orEmpty()
        sessions.saveAccount(accountToken, accountEmail, tenantName, tenantId)
        resetCatalogForAccount()
        val accountId = sessions.read().accountId
        val device = api.registerDevice(accountToken, sessions.fingerprint, deviceName)
        val deviceBody = device.getJSONObject("device")
        sessions.saveDevice(deviceBody.getString("id"), deviceBody.optString("name", deviceName), accountId)
        device
    }

    /**
     * Locks the current operator before leaving the account, so its operator session does not stay
     * unlocked in the background. Then it switches and schedules both syncs, whose default
     * arguments now read the new active account.
     */
    suspend fun switchAccount(accountId: String) = run {
        val current = sessions.read()
        if (current.accountId.isNotBlank() && current.operatorToken.isNotBlank()) {
            sessions.lockOperator(current.accountId)
        }
        // switchAccount returns false for an account no longer saved on this device, and that
        // becomes an IllegalArgumentException.
        require(sessions.switchAccount(accountId)) { "A conta escolhida não está mais salva neste aparelho." }
        scheduleSync()
        schedulePeriodicSync()
    }

    /**
     * Asks whether this device may use the account. A 404 is taken to mean the device is not known
     * yet: it is registered and the response is marked allowed. Any other error is rethrown. The
     * device is saved only when the status is allowed and carries a device object.
     */
    suspend fun refreshExtraDeviceAccess(): JSONObject {
        val session = sessions.read()
        if (session.accountToken.isBlank()) {
            throw IllegalArgumentException("Entre novamente na sua conta para consultar a vaga.")
        }
        val status = try {
            api.extraDeviceStatus(session.accountToken, sessions.fingerprint)
        } catch (error: CloudException) {
            if (error.status != 404) throw error
            api.registerDevice(session.accountToken, sessions.fingerprint, session.deviceName.ifBlank { "MeuPDV Android" })
                .put("allowed", true)
        }
        if (status.optBoolean("allowed")) {
            status.optJSONObject("device")?.let { device ->
                sessions.saveDevice(
                    device.getString("id"),
                    device.optString("name", session.deviceName.ifBlank { "MeuPDV Android" }),
                    session.accountId
                )
            }
        }
        return status
    }

    /**
     * Unlocks an operator with a PIN. It tries online first. Only transient connection errors fall
     * back to the PIN stored for offline use. Authorization errors 401, 402 and 403 delete the
     * stored offline PINs before rethrowing, so a revoked account cannot be unlocked offline
     * later.
     */
    suspend fun unlock(pin: String): JSONObject {
        val session = sessions.read()
        val response = try {
            unlockOnline169(pin)
        } catch (error: Exception) {
            if (!temporaryConnection169(error)) {
                if (error is CloudException && error.status in setOf(401, 402, 403)) {
                    // Authorization failures clear the stored offline PINs.
                    sessions.savePrivateState169(session.accountId, "offline-pins", null)
                }
                throw error
            }
            // The offline PIN check runs on the Default dispatcher, keeping that work off the
            // caller's dispatcher.
            withContext(Dispatchers.Default) { sessions.offlinePin169(session, pin) }
        }
        if (sessions.activeAccountId.value != session.accountId) {
            throw IllegalArgumentException("A empresa foi alterada. Confirme o PIN novamente.")
        }
        // Both the online and the offline response must contain operatorToken and an operator
        // object; getString and getJSONObject throw otherwise.
        sessions.saveOperator(response.getString("operatorToken"), response.getJSONObject("operator").optString("name"), session.accountId)
        // Only an offline unlock needs the cached bootstrap; an online one has none yet for the
        // new operator token.
        if (response.optBoolean("offlineCache")) cachedBootstrap169(sessions.read())
        return response
    }

    /**
     * Online unlock, in this order: register the device, check that the account and tenant are
     * unchanged, save the device, validate the PIN, check again, save the operator, remember the
     * PIN for offline use and schedule sync. Each network await is followed by an account check,
     * because the user can switch accounts while it is in flight.
     */
    private suspend fun unlockOnline169(pin: String): JSONObject {
        val session = sessions.read()
        val accountId = session.accountId
        if (session.accountToken.isBlank()) {
            throw IllegalArgumentException("Entre novamente na sua conta antes de digitar o PIN.")
        }
        val registered = api.registerDevice(
            session.accountToken,
            sessions.fingerprint,
            session.deviceName.ifBlank { "MeuPDV Android" }
        )
        if (sessions.activeAccountId.value != accountId) {
            throw IllegalArgumentException("A empresa foi trocada durante a validação. Digite o PIN da empresa selecionada.")
        }
        val registeredTenant = registered.optString("tenantId")
        // The tenant check runs only when both sides have a tenant id. A blank id on either side
        // skips it.
        if (registeredTenant.isNotBlank() && session.tenantId.isNotBlank() && registeredTenant != session.tenantId) {
            throw IllegalArgumentException("O Cloud respondeu com dados de outra empresa. Nada foi salvo neste aparelho.")
        }
        val device = registered.getJSONObject("device")
        sessions.saveDevice(device.getString("id"), device.optString("name", session.deviceName.ifBlank { "MeuPDV Android" }), accountId)

        val response = api.unlock(session.accountToken, sessions.fingerprint, pin)
        if (sessions.activeAccountId.value != accountId) {
            throw IllegalArgumentException("A empresa foi trocada durante a validação. A sessão anterior foi descartada.")
        }
        val responseTenant = response.optString("tenantId")
        if (responseTenant.isNotBlank() && session.tenantId.isNotBlank() && responseTenant != session.tenantId) {
            throw IllegalArgumentException("O Cloud respondeu com um PIN de outra empresa. A sessão foi descartada.")
        }
        val operator = response.getJSONObject("operator")
        sessions.saveOperator(
            response.getString("operatorToken"),
            operator.optString("name", "Operador"),
            accountId
        )
        // The PIN is kept for offline unlock only when neither blocked flag is set, so a blocked
        // subscription cannot be unlocked offline with it later.
        if (!response.optBoolean("subscriptionBlocked") && !response.optBoolean("hardBlocked")) {
            withContext(Dispatchers.Default) {
                sessions.rememberPin169(sessions.read(), pin, response)
            }
        }
        scheduleSync()
        schedulePeriodicSync()
        return response
    }

    /**
     * Returns the status unchanged, but throws if the active account changed during the call, so a
     * screen never shows another company's PIN status.
     */
    suspend fun pinAccessStatus(): JSONObject {
        val session = sessions.read()
        return api.pinAccessStatus(session.accountToken, sessions.fingerprint).also {
            require(sessions.activeAccountId.value == session.accountId) { "A empresa foi trocada. Atualize o acesso da empresa selecionada." }
        }
    }

    suspend fun setupOwnerPin(password: String, pin: String): JSONObject {
        val session = sessions.read()
        return api.setupOwnerPin(session.accountToken, sessions.fingerprint, password, pin)
    }

    /**
     * Reads the active account at call time and locks only that account's operator.
     */
    suspend fun lock() {
        val session = sessions.read()
        sessions.lockOperator(session.accountId)
    }

    /**
     * Each operator token has its own cached bootstrap, named through actorKey169, so one
     * operator's offline data is never served to another.
     */
    private fun offlineKey169(session: SessionSnapshot): String =
        "bootstrap:${actorKey169(session.operatorToken)}"

    /**
     * Returns a copy of the offline bootstrap if it belongs to this device, an operator is
     * unlocked and offlineWindow169 accepts the two stored times. It throws otherwise. Many
     * offline write paths call it only as a gate: an exception here stops them before anything is
     * queued.
     */
    private fun cachedBootstrap169(session: SessionSnapshot): JSONObject {
        val cached = sessions.privateState169(session.accountId, offlineKey169(session))
            ?: throw IllegalStateException("Conecte este aparelho e confirme o PIN uma vez para preparar o acesso offline.")
        val now = System.currentTimeMillis()
        if (cached.optString("deviceId") != session.deviceId || session.operatorToken.isBlank() ||
            !offlineWindow169(cached.optLong("validatedAt"), cached.optLong("observedAt"), now)
        ) {
            throw IllegalArgumentException("O acesso offline precisa ser validado novamente pela internet. Os dados e a fila foram preservados.")
        }
        // observedAt never moves backwards. With stored 1000 and now 900, after the clock was set
        // back, it stays 1000, so a wound-back clock cannot reopen the window.
        cached.put("observedAt", maxOf(cached.optLong("observedAt"), now))
        sessions.savePrivateState169(
            session.accountId,
            offlineKey169(session),
            cached
        )
        // Returns a fresh copy of the data, so changes made by the caller do not alter the stored
        // snapshot.
        return JSONObject(cached.getJSONObject("data").toString()).put("offlineCache", true)
    }

    /**
     * Stores the bootstrap without its catalog, since the catalog is kept in the database.
     * validatedAt and observedAt both start at the current time.
     */
    private fun rememberBootstrap169(session: SessionSnapshot, data: JSONObject) {
        val copy = JSONObject(data.toString())
        copy.remove("catalog")
        sessions.savePrivateState169(
            session.accountId,
            offlineKey169(session),
            JSONObject().put("deviceId", session.deviceId)
                .put("validatedAt", System.currentTimeMillis())
                .put("observedAt", System.currentTimeMillis())
                .put("data", copy)
        )
    }

    /**
     * Does nothing when there is no snapshot. A null cash removes the key, which is how a close is
     * recorded.
     */
    private fun updateCachedCash169(session: SessionSnapshot, cash: JSONObject?) {
        val cached = sessions.privateState169(session.accountId, offlineKey169(session))
            ?: return
        val data = cached.getJSONObject("data")
        if (cash == null) data.remove("cash") else data.put("cash", cash)
        sessions.savePrivateState169(session.accountId, offlineKey169(session), cached)
    }

    /**
     * Stores the current operator token under a key derived from it and tags the envelope with
     * that key. syncPending can then send a queued operation as the operator who created it, even
     * after another operator has unlocked.
     */
    private fun bindActor169(session: SessionSnapshot, envelope: JSONObject): JSONObject {
        val keyId = actorKey169(session.operatorToken)
        sessions.savePrivateState169(session.accountId, "actor:$keyId", JSONObject().put("token", session.operatorToken))
        return envelope.put("_actor169", keyId)
    }

    /**
     * An envelope without a tag is sent with the current operator token. A tag whose token is
     * missing throws, and syncPending records that operation as failed.
     */
    private fun queuedActor169(session: SessionSnapshot, envelope: JSONObject): String {
        val keyId = envelope.optString("_actor169")
        if (keyId.isBlank()) return session.operatorToken
        return sessions.privateState169(session.accountId, "actor:$keyId")
            ?.optString("token")?.takeIf(String::isNotBlank)
            ?: throw IllegalStateException("A operação aguarda a autorização do operador original.")
    }

    /**
     * Loads the startup data and applies any catalog rows in it, all under catalogMutex. Transient
     * errors return the offline snapshot instead. When queued operations exist, the cash state
     * saved on the device replaces the server's.
     */
    suspend fun bootstrap(): JSONObject = catalogMutex.withLock {
        val session = sessions.read()
        val dao = dao(session)
        // Any stored marker other than the one resetCatalogForAccount writes makes this a legacy
        // database, and it then asks for revision 0 so the whole catalog is sent again.
        val legacyToMapper = dao.state("catalog_mapper") != "9"
        // A negative stored revision becomes 0, and missing or non-numeric text also gives 0.
        val revision = if (legacyToMapper) 0L else dao.state("catalog_revision")?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val data = try {
            api.bootstrap(
                session.accountToken,
                session.operatorToken,
                sessions.fingerprint,
                revision
            )
        } catch (error: Exception) {
            // The return leaves bootstrap itself, because withLock is inline. Authorization
            // failures delete this operator's offline snapshot before rethrowing.
            if (temporaryConnection169(error)) return cachedBootstrap169(session)
            if (error is CloudException && error.status in setOf(401, 402, 403)) {
                sessions.savePrivateState169(session.accountId, offlineKey169(session), null)
            }
            throw error
        }
        // The offline snapshot is refreshed only when the outbox is empty. Otherwise the server
        // has not yet seen queued cash operations, and the saved snapshot stays as it is.
        if (dao.pendingCount() == 0) {
            rememberBootstrap169(session, data)
        } else {
            // Com operações pendentes, o caixa guardado localmente prevalece sobre o do servidor.
            val cached = sessions.privateState169(session.accountId, offlineKey169(session))?.optJSONObject("data")
            if (cached != null) {
                // If the local snapshot has no cash, the server's cash is removed too. This way a
                // close still waiting in the queue is not undone by a server that still shows the
                // cash open.
                if (cached.has("cash")) data.put("cash", cached.opt("cash")) else data.remove("cash")
            }
        }
        sessions.saveOfflinePixConfig(
            data.optJSONObject("pix")?.optJSONObject("manualOffline"),
            session.accountId
        )
        // The provider is stored as text, blank when absent. submitSale reads it back to decide
        // whether a Pix charge must be guarded.
        dao.saveState(
            AppStateEntity(
                "pix_provider",
                data.optJSONObject("pix")?.optString("provider") ?: ""
            )
        )
        val catalogPayload = data.optJSONObject("catalog")
        // Rows are applied inside one Room transaction on the same per-account database, so a
        // failure leaves none of them written.
        if (catalogPayload != null && catalogPayload.optJSONArray("rows") != null) {
            AppDatabase.get(context, session.databaseName).withTransaction {
                bootstrapCatalogStep(legacyToMapper, dao, this, catalogPayload)
            }
        }
        // The returned data still contains the catalog and may have had its cash replaced by the
        // local value.
        data
    }
    /**
     * Fetches a report for the given date strings and filters. Both tokens must be present,
     * otherwise it throws before calling the server.
     */
    suspend fun operationsReport(
        from: String,
        to: String,
        devices: List<String> = emptyList(),
        operators: List<String> = emptyList(),
        shifts: List<String> = emptyList()
    ): JSONObject {
        val session = sessions.read()
        if (session.accountToken.isBlank() || session.operatorToken.isBlank()) {
            throw IllegalArgumentException("Entre novamente e confirme o PIN para abrir os relatórios.")
        }
        return api.operationsReport(
            session.accountToken,
            session.operatorToken,
            sessions.fingerprint,
            from,
            to,
            devices,
            operators,
            shifts
        )
    }

    suspend fun storefront(): JSONObject {
        val session = sessions.read()
        return api.storefront(session.accountToken, session.operatorToken, sessions.fingerprint)
    }

    suspend fun createStorefront(slug: String, templateKey: String): JSONObject {
        val session = sessions.read()
        return api.createStorefront(
            session.accountToken,
            session.operatorToken,
            sessions.fingerprint,
            slug,
            templateKey
        )
    }

    suspend fun saveStorefront(config: JSONObject): JSONObject {
        val session = sessions.read()
        // The server expects the configuration wrapped under a "config" key.
        return api.saveStorefront(
            session.accountToken,
            session.operatorToken,
            sessions.fingerprint,
            JSONObject().put("config", config)
        )
    }

    /**
     * Pulls catalog changes since the stored cursor, page by page, and returns how many rows
     * arrived. It returns 0 with no request when either token is blank. sessionOverride lets a
     * caller keep the account it started with even if the active one changes.
     */
    suspend fun refreshCatalogIncremental(sessionOverride: SessionSnapshot? = null): Int = catalogMutex.withLock {
        val session = sessionOverride ?: sessions.read()
        if (session.accountToken.isBlank() || session.operatorToken.isBlank()) return 0
        val dao = dao(session)
        var since = dao.state("catalog_revision")?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        var total = 0
        var page = 0
        // Pulls pages until the server reports no more data, the cursor stops advancing, or 50 pages were read.
        do {
            val response = api.pullCatalog(session.accountToken, session.operatorToken, sessions.fingerprint, since)
            total += response.optJSONArray("rows")?.length() ?: 0
            // persistCatalog saves each page and advances the cursor. If a later page throws, the
            // pages already pulled stay saved and the next pull resumes after them.
            persistCatalog(response, dao)
            // A missing nextSince equals since, so hasMore turns false and the loop ends. For
            // example, since 100 with nextSince 150 goes on from 150, and a repeated 150 stops.
            val next = response.optLong("nextSince", since)
            val hasMore = response.optBoolean("hasMore") && next > since
            since = next
            page += 1
        } while (hasMore && page < 50)
        total
    }

    /**
     * Like the table calls that follow, this passes the session tokens and fingerprint straight to
     * the API without local state or queueing.
     */
    suspend fun tables(): JSONObject {
        val session = sessions.read()
        return api.tables(session.accountToken, session.operatorToken, sessions.fingerprint)
    }

    suspend fun createTables(quantity: Int, capacity: Int): JSONObject {
        val session = sessions.read()
        return api.createTables(session.accountToken, session.operatorToken, sessions.fingerprint, quantity, capacity)
    }
    suspend fun updateTableStatus(tableId: Int, status: String, printTargetDeviceId: String = ""): JSONObject {
        val session = sessions.read()
        return api.updateTableStatus(
            session.accountToken,
            session.operatorToken,
            sessions.fingerprint,
            tableId,
            status,
            printTargetDeviceId,
        )
    }

    suspend fun cancelTable(tableId: Int, reason: String, pin: String): JSONObject {
        val session = sessions.read()
        return api.cancelTable(session.accountToken, session.operatorToken, sessions.fingerprint, tableId, reason, pin)
    }

    suspend fun renameTable(tableId: Int, name: String): JSONObject {
        val session = sessions.read()
        return api.renameTable(session.accountToken, session.operatorToken, sessions.fingerprint, tableId, name)
    }

    /**
     * Sends a table order at once. On transient failures it is kept in the outbox for later
     * delivery. The same UUID serves as operationId and remoteOrderId, so a queued copy sent later
     * carries the id of the first attempt.
     */
    suspend fun sendTableOrder(
        tableId: Int,
        tableCode: String,
        tableName: String,
        lines: List<CartLine>,
        customerName: String,
        notes: String,
        sendToKitchen: Boolean,
        printTargetDeviceId: String = "",
    ): JSONObject {
        // An empty order is refused before any id or payload is built.
        require(lines.isNotEmpty()) { "Adicione pelo menos um produto ao pedido." }
        val operationId = UUID.randomUUID().toString()
        val items = JSONArray()
        lines.forEach { items.put(saleLineJson(it)) }
        val payload = JSONObject()
            .put("operationId", operationId)
            .put("remoteOrderId", operationId)
            .put("tableCode", tableCode)
            .put("tableName", tableName)
            .put("customerName", customerName.trim())
            .put("notes", notes.trim())
            .put("items", items)
            .put("sendToKitchen", sendToKitchen)
            .put("printTargetDeviceId", printTargetDeviceId)
        val session = sessions.read()
        val dao = dao(session)
        return runCatching {
            api.sendTableOrder(session.accountToken, session.operatorToken, sessions.fingerprint, tableId, payload)
        }.getOrElse { error ->
            val temporary = (error is CloudException && error.status in setOf(408, 429, 502, 503, 504)) ||
                error is IOException
            if (!temporary) throw error
            // The table id is kept beside the payload because syncPending needs it as a separate
            // argument when it sends the order.
            val envelope = JSONObject().put("tableId", tableId).put("payload", payload)
            val signedEnvelope = bindActor169(session, envelope)
            dao.enqueue(OutboxEntity(operationId = operationId, type = "table_order", payloadJson = signedEnvelope.toString()))
            scheduleSync()
            // This return leaves sendTableOrder itself, since getOrElse is inline, and reports the
            // order as queued rather than delivered.
            return JSONObject()
                .put("ok", true)
                .put("queued", true)
                .put("operationId", operationId)
                .put("message", "Pedido salvo no aparelho. A cozinha e o Host receberão quando a internet voltar.")
        }
    }

    /**
     * Asks a host cash register to print a table check. If the server gives no command id or says
     * the target is waiting, the response is returned right away. Otherwise it polls the command
     * and succeeds only if it was applied with printed true.
     */
    suspend fun printTableConference(tableId: Int, printTargetDeviceId: String): JSONObject {
        val session = sessions.read()
        val accepted = api.printTableConference(session.accountToken, session.operatorToken, sessions.fingerprint, tableId, printTargetDeviceId)
        val commandId = accepted.optString("commandId")
        if (commandId.isBlank() || accepted.optBoolean("waitingForTarget")) return accepted
        val result = awaitCommand(commandId)
        val printResult = result.optJSONObject("result")
        if (result.optString("status") != "applied" || printResult?.optBoolean("printed") != true) {
            val message = printResult?.optString("error").orEmpty().ifBlank { "O caixa Windows não confirmou o envio da conferência para a impressora." }
            throw RuntimeException(message)
        }
        // The printer name is read from the result, or else from a result object nested inside it;
        // blank in both falls back to a default label.
        val printerName = printResult.optString("printerName").ifBlank { printResult.optJSONObject("result")?.optString("printerName").orEmpty() }
        accepted.put("message", "Conferência enviada por ${printerName.ifBlank { "Padrão do Windows" }} usando o driver configurado no PDV.")
        accepted.put("commandStatus", result)
        return accepted
    }

    /**
     * Rewrites each image's URL in place through api.mediaUrl, accepting either "imageUrl" or
     * "image_url". Entries that are not objects or have no images are skipped.
     */
    suspend fun searchImageLibrary(query: String): JSONObject {
        val session = sessions.read()
        val response = api.searchImageLibrary(session.accountToken, session.operatorToken, sessions.fingerprint, query)
        val products = response.optJSONArray("products") ?: return response
        for (productIndex in 0 until products.length()) {
            val product = products.optJSONObject(productIndex) ?: continue
            val images = product.optJSONArray("images") ?: continue
            for (imageIndex in 0 until images.length()) {
                val image = images.optJSONObject(imageIndex) ?: continue
                val path = image.optString("imageUrl").ifBlank { image.optString("image_url") }
                image.put("imageUrl", api.mediaUrl(path))
            }
        }
        return response
    }

    suspend fun assignLibraryImage(product: ProductEntity, imageSha256: String): JSONObject = assignLibraryImage(product.catalogKey, imageSha256, product)

    /**
     * Links a library image to a catalog entry on the server. When a URL came back and a product
     * was given, it pushes the product with the new image so its cached record is updated. It then
     * pulls catalog changes, even when no product was passed.
     */
    suspend fun assignLibraryImage(
        catalogKey: String,
        imageSha256: String,
        product: ProductEntity? = null,
    ): JSONObject {
        val session = sessions.read()
        val response = api.assignLibraryImage(session.accountToken, session.operatorToken, sessions.fingerprint, catalogKey, imageSha256)
        val image = response.optJSONArray("images")?.optJSONObject(0)
        val imageUrl = api.mediaUrl(image?.optString("imageUrl").orEmpty())
        if (imageUrl.isNotBlank() && product != null) {
            val updatedRaw = JSONObject(product.rawJson)
                .apply { listOf("imageBase64", "_storedCatalogImage", "image_url", "imagePath").forEach { remove(it) } }
                .put("id", product.id)
                .put("catalogKey", product.catalogKey)
                .put("baseRevision", product.revision)
                .put("stockMode", "preserve")
                .put("imageUrl", imageUrl)
                .put("image_path", imageUrl)
                .put("imageSha256", image?.optString("imageSha256").orEmpty())
                .put("imageMime", "image/webp")
            val payload = JSONObject()
                .put("fingerprint", sessions.fingerprint)
                .put("permission", "products.edit")
                .put("products", JSONArray().put(updatedRaw))
            api.pushProducts(session.accountToken, session.operatorToken, payload)
        }
        refreshCatalogIncremental()
        return response
    }

    suspend fun openCash(openingCents: Long): JSONObject = cashOperation169("cash.open", openingCents)
    suspend fun closeCash(closingCents: Long): JSONObject = cashOperation169("cash.close", closingCents)

    /**
     * Opens or closes the cash on this device. It checks the amount, the operator's permission and
     * the cached cash state. The request is sent online, or queued when the network is down or
     * earlier operations are still queued. Afterwards the offline snapshot's cash is updated to
     * match.
     */
    private suspend fun cashOperation169(action: String, cents: Long): JSONObject = cashMutex169.withLock {
        // Allowed amounts are 0 to 100000000 cents inclusive. Negative values and anything above
        // that are refused.
        val session = sessions.read(); if (cents < 0L || cents > 100_000_000L) throw IllegalArgumentException("Confira o valor do caixa.")
        // The cached bootstrap is required even when online, so cash operations fail without a
        // validated offline snapshot. A wildcard "*" or the exact action grants permission.
        val bootstrap = cachedBootstrap169(session); val permissions = bootstrap.optJSONArray("permissions") ?: JSONArray()
        if ((0 until permissions.length()).none { permissions.optString(it) in setOf("*", action) }) throw IllegalArgumentException("O operador não tem permissão para esta operação.")
        val cash = bootstrap.optJSONObject("cash"); val opening = action == "cash.open"
        // Opening while a cash is cached, or closing while none is cached, fails with the matching
        // message.
        if (opening == (cash != null)) throw IllegalArgumentException(if (opening) "O caixa já está aberto." else "Não há caixa aberto neste aparelho.")
        // An open creates its cash session id on the device, so a queued open and a later queued
        // close refer to the same id before the server has seen either.
        val cashSessionId = if (opening) UUID.randomUUID().toString() else cash!!.getString("id"); val operationId = UUID.randomUUID().toString()
        // occurredAt is in whole seconds, taken when the operation is built rather than when it is
        // synced.
        val cashInput = JSONObject().put("action", action).put("operationId", operationId).put("fingerprint", sessions.fingerprint).put("cashSessionId", cashSessionId).put("amountCents", cents).put("occurredAt", System.currentTimeMillis() / 1000)
        val input = bindActor169(session, cashInput); val dao = dao(session)
        // Queues the operation in the outbox when the server can't be reached right now.
        val response = try { if (dao.pendingCount() > 0) throw IOException("Aguardando operações anteriores"); api.native168(session.accountToken, session.operatorToken, input) } catch (error: Exception) {
            if (!temporaryConnection169(error)) throw error
            dao.enqueue(OutboxEntity(operationId = operationId, type = "cash169", payloadJson = input.toString()))
            // The queued reply builds the cash state locally: a new open session with its amount
            // and open time, or a copy of the cached session marked closed with the closing
            // amount.
            scheduleSync(); JSONObject().put("ok", true).put("queued", true).put("cash", if (opening) JSONObject().put("id", cashSessionId).put("openingCents", cents).put("status","open").put("openedAt", Instant.now().toString()) else JSONObject(cash!!.toString()).put("status","closed").put("closingCents", cents))
        }
        val responseCash = response.optJSONObject("cash")
        // An open stores the returned cash object in the snapshot, and a close removes it. The
        // message says whether the operation was queued or confirmed by the server.
        updateCachedCash169(session, if (opening) responseCash else null); response.put("message", if (response.optBoolean("queued")) "Caixa salvo neste aparelho. Será sincronizado na ordem das operações quando a conexão voltar." else "Caixa confirmado no servidor.")
    }
    /**
     * This and the next three calls are thin wrappers. saveEmployee sends the admin PIN together
     * with the employee object in one body.
     */
    suspend fun openWaiterShift():JSONObject{val s=sessions.read();return api.openWaiterShift(s.accountToken,s.operatorToken,sessions.fingerprint)}
    suspend fun closeWaiterShift():JSONObject{val s=sessions.read();return api.closeWaiterShift(s.accountToken,s.operatorToken,sessions.fingerprint)}
    suspend fun employees():JSONObject{val s=sessions.read();return api.employees(s.accountToken,s.operatorToken,sessions.fingerprint)}
    suspend fun saveEmployee(employee:JSONObject,adminPin:String):JSONObject{val s=sessions.read();return api.saveEmployee(s.accountToken,s.operatorToken,JSONObject().put("fingerprint",sessions.fingerprint).put("adminPin",adminPin).put("employee",employee))}

    /**
     * Always queues a sale without trying the network, and returns its operationId. The envelope
     * is bound to the current operator for syncPending.
     */
    suspend fun queueSale(lines: List<CartLine>, paymentMethod: String, customer: JSONObject? = null): String {
        require(lines.isNotEmpty()) { "Adicione produtos ao carrinho." }; val operationId=UUID.randomUUID().toString(); val items=JSONArray(); lines.forEach{items.put(saleLineJson(it))}
        // Nanoseconds are dropped, so every time field in the sale describes the same whole
        // second: the UTC instant, the offset timestamp, the local date and time, and the zone id.
        val businessMoment=ZonedDateTime.now().withNano(0); val sale=JSONObject().put("paymentMethod",paymentMethod).put("items",items).put("soldAt",businessMoment.toInstant().toString()).put("createdAt",businessMoment.toOffsetDateTime().toString()).put("businessDate",businessMoment.toLocalDate().toString()).put("businessTime",businessMoment.toLocalTime().toString()).put("businessTimezone",businessMoment.zone.id)
        if(customer!=null)sale.put("customer",customer)
        val envelope=JSONObject().put("fingerprint",sessions.fingerprint).put("operationId",operationId).put("sale",sale); val session=sessions.read(); val dao=dao(session); val payloadJson=bindActor169(session, envelope).toString(); dao.enqueue(OutboxEntity(operationId=operationId,type="sale",payloadJson=payloadJson)); scheduleSync(); return operationId
    }

    // Builds the sale payload, resumes or records a pending Pix attempt, and falls back to an offline
    // manual Pix or the outbox when the cloud cannot take the sale.
    suspend fun submitSale(
        lines: List<CartLine>,
        paymentMethod: String,
        paymentKind: String,
        paymentLabel: String,
        customer: JSONObject?,
        creditDueDate: String,
        creditInstallments: Int,
        creditIntervalDays: Int,
        tableData: JSONObject?,
        printReceipt: Boolean,
        printTargetDeviceId: String?,
        payments: JSONArray?,
        fiscalRequested: Boolean,
    ): JSONObject {
        // An empty cart is refused before any id is generated.
        require(lines.isNotEmpty()) { "Adicione produtos ao carrinho." }
        var operationId = UUID.randomUUID().toString()
        val items = JSONArray()
        for (line in lines) {
            items.put(saleLineJson(line))
        }
        val now = ZonedDateTime.now().withNano(0)
        val sale = JSONObject()
            .put("paymentMethod", paymentMethod)
            .put("paymentKind", paymentKind)
            .put("paymentLabel", paymentLabel)
            .put("items", items)
            .put("pricingRulesVersion", 162)
            .put("printReceipt", printReceipt)
            .put("printTargetDeviceId", printTargetDeviceId)
            .put("fiscalRequested", fiscalRequested)
            .put("soldAt", now.toInstant().toString())
            .put("createdAt", now.toOffsetDateTime().toString())
            .put("businessDate", now.toLocalDate().toString())
            .put("businessTime", now.toLocalTime().toString())
            .put("businessTimezone", now.zone.id)
        if (payments != null && payments.length() > 0) {
            sale.put("payments", payments)
        }
        if (creditDueDate.isNotBlank()) {
            sale.put("creditDueDate", creditDueDate)
        }
        // Out-of-range values are clamped rather than refused: 0 installments becomes 1 and 200
        // becomes 120, and the interval ends up between 1 and 365 days.
        sale.put("creditInstallments", creditInstallments.coerceIn(1, 120))
        sale.put("creditIntervalDays", creditIntervalDays.coerceIn(1, 365))
        if (customer != null) {
            sale.put("customer", customer)
        }
        if (tableData != null) {
            // Table fields are copied onto the sale's top level and replace any sale key with the
            // same name.
            for (key in tableData.keys()) {
                sale.put(key, tableData.opt(key))
            }
        }
        var envelope = JSONObject()
            .put("fingerprint", sessions.fingerprint)
            .put("operationId", operationId)
            .put("sale", sale)
        val session = sessions.read()
        val dao = dao(session)
        // True when the main kind is exactly "pix" or any split payment has kind "pix". This check
        // is case-sensitive, unlike the offline Pix check further down.
        val pixRequested = paymentKind == "pix" ||
            (0 until (payments?.length() ?: 0)).any { index ->
                payments?.optJSONObject(index)?.optString("kind") == "pix"
            }
        // If a cash session is open in the offline snapshot, its id is attached, so the sale is
        // recorded against that cash even when the cash open is still queued.
        sessions.privateState169(session.accountId, offlineKey169(session))
            ?.optJSONObject("data")
            ?.optJSONObject("cash")
            ?.let { cash -> sale.put("cashSession169", cash.getString("id")) }

        val pendingAttempt = dao.state("pending_pix_attempt").orEmpty()
            .takeUnless { it.isBlank() }
            ?.let { JSONObject(it) }
        // A Pix charge must not be silently lost: it is tracked as a pending attempt until the cloud answers.
        val guardPix = when {
            pendingAttempt != null -> true
            !pixRequested -> false
            else -> automaticPixProvider(dao.state("pix_provider").orEmpty())
        }
        if (pendingAttempt != null) {
            // A different intent is refused while an attempt is pending. The same intent resends
            // the stored envelope with its original operationId, and the new timestamps are
            // discarded, so the server sees one sale.
            if (saleIntent(pendingAttempt.getJSONObject("sale")) != saleIntent(sale)) {
                throw CloudException(
                    409,
                    "Existe uma cobran\u00e7a sem confirma\u00e7\u00e3o. Retome a cobran\u00e7a original antes de iniciar outra.",
                    "PIX_CONFIRMATION_PENDING",
                )
            }
            envelope = pendingAttempt
            operationId = pendingAttempt.getString("operationId")
        }
        if (guardPix) {
            // The envelope is saved before the request leaves, so a crash or lost answer leaves
            // the charge available for retryPendingPix.
            dao.saveState(AppStateEntity("pending_pix_attempt", envelope.toString()))
        }

        val response = runCatching {
            // With queued operations in the outbox this sale takes the offline path, keeping
            // server order equal to creation order.
            if (dao.pendingCount() > 0) {
                throw IOException("Aguardando opera\u00e7\u00f5es anteriores")
            }
            api.submitSale(session.accountToken, session.operatorToken, envelope)
        }
        val result = response.getOrElse { error ->
            val transient = error is CloudException && error.status in setOf(408, 429, 502, 503, 504)
            if (guardPix) {
                // Only definite rejections of a fresh attempt clear it; anything else keeps the charge pending.
                if (pendingAttempt == null && error is CloudException &&
                    error.status in setOf(400, 401, 403, 422) &&
                    error.code != "INVALID_SERVER_RESPONSE"
                ) {
                    dao.saveState(AppStateEntity("pending_pix_attempt", ""))
                    throw error
                }
                // Every other failure of a guarded sale becomes this 503, including the synthetic
                // outbox error, and the stored attempt is kept. So a retried attempt that meets a
                // 422 still stays pending, while a fresh one is cleared.
                throw CloudException(
                    503,
                    "O banco ainda n\u00e3o confirmou a cria\u00e7\u00e3o do PIX. Retome a mesma cobran\u00e7a; ela n\u00e3o foi convertida para manual.",
                    "PIX_CONFIRMATION_PENDING",
                )
            }
            // Unguarded sales fall back offline only for IOException or the transient statuses.
            // Anything else reaches the caller.
            if (error !is IOException && !transient) {
                throw error
            }
            // Used only as a gate: without a valid offline snapshot this throws, and no offline
            // sale is created.
            cachedBootstrap169(session)
            if (tableData != null) {
                throw RuntimeException(
                    "Para cobrar uma mesa o celular precisa confirmar o saldo com a Cloud. Verifique a internet e tente novamente.",
                    error,
                )
            }
            // A split payment of kind pix, in any letter case, decides the offline Pix amount.
            val pixPayment = payments?.let { array ->
                (0 until array.length())
                    .mapNotNull { array.optJSONObject(it) }
                    .firstOrNull { it.optString("kind").equals("pix", ignoreCase = true) }
            }
            if (paymentKind.equals("pix", ignoreCase = true) || pixPayment != null) {
                val pixConfig = sessions.offlinePixConfig(session.accountId)
                // A split Pix entry gives its own amountCents, or 0 when that key is missing.
                // Otherwise the amount is the sum of line totals, so lines of 1500 and 500 give
                // 2000.
                val amountCents = pixPayment?.optLong("amountCents") ?: lines.sumOf { it.totalCents }
                // Without offline Pix settings there is no payload to copy, and the response is
                // marked withoutQrCode.
                val copyPaste = if (pixConfig == null) {
                    ""
                } else {
                    PixManualPayload.generate(
                        pixConfig.optString("key"),
                        amountCents,
                        pixConfig.optString("merchantName", "MEUPDV"),
                        pixConfig.optString("city", "SAO PAULO"),
                        "APP" + operationId.replace("-", "").take(20),
                    )
                }
                // Nothing is queued on this path. The UI gets the envelope and must call
                // confirmOfflineManualPix once the payment has been checked.
                JSONObject()
                    .put("ok", true)
                    .put("offlineManualPending", true)
                    .put("manualConfirmation", true)
                    .put("operationId", operationId)
                    .put("saleId", operationId)
                    .put("provider", "manual_offline")
                    .put("paymentStatus", "awaiting_manual_confirmation")
                    .put("amountCents", amountCents)
                    .put("withoutQrCode", copyPaste.isBlank())
                    .put("copyPaste", copyPaste)
                    .put("offlineSaleEnvelope", envelope.toString())
                    .put(
                        "message",
                        "Sem internet: receba o Pix fora do aplicativo, confira o cr\u00e9dito e confirme manualmente para salvar a venda.",
                    )
            } else {
                dao.enqueue(
                    OutboxEntity(
                        operationId = operationId,
                        type = "sale",
                        payloadJson = bindActor169(session, envelope).toString(),
                    )
                )
                scheduleSync()
                JSONObject()
                    .put("ok", true)
                    .put("queued", true)
                    .put("operationId", operationId)
                    .put("message", "Venda salva no aparelho e aguardando sincronizacao.")
            }
        }
        // Code only gets here after a success or an offline fallback, because guarded failures
        // throw above. Any stored attempt is cleared at that point.
        if (guardPix || pendingAttempt != null) {
            dao.saveState(AppStateEntity("pending_pix_attempt", ""))
        }

        val hostCommandId = result.optString("hostCommandId")
        // The print-pending note is set only when a receipt was asked for, a host command exists
        // and the payment is approved.
        if (printReceipt && hostCommandId.isNotBlank() && result.optString("paymentStatus") == "approved") {
            result.put("printPending", true)
                .put("message", "Venda salva. O cupom foi encaminhado ao caixa Windows.")
        }
        // After an approved sale the catalog is refreshed to pick up stock changes. A failed
        // refresh is ignored and the sale result is returned anyway.
        if (result.optString("paymentStatus") == "approved" || result.optString("status") == "approved") {
            runCatching { refreshCatalogIncremental(session) }
        }
        return result
    }

    /**
     * True when a guarded Pix submission is still stored without a confirmed answer.
     */
    suspend fun hasPendingPixAttempt(): Boolean = !dao().state("pending_pix_attempt").isNullOrBlank()

    /**
     * Resends the stored envelope exactly as saved, so the server gets the original operationId.
     * The attempt is cleared only after a successful answer with the account unchanged; any error
     * leaves it for the next retry.
     */
    suspend fun retryPendingPix(): JSONObject {
        val session = sessions.read()
        val dao = dao(session)
        val raw = dao.state("pending_pix_attempt").orEmpty()
        require(raw.isNotBlank()) { "Não há uma cobrança pendente de recuperação." }
        val result = api.submitSale(session.accountToken, session.operatorToken, JSONObject(raw))
        require(sessions.activeAccountId.value == session.accountId) { "A empresa foi trocada. Retome a cobrança na empresa original." }
        dao.saveState(AppStateEntity("pending_pix_attempt", ""))
        return result
    }

    /**
     * Marca a venda do envelope offline como Pix manual confirmado e a
     * enfileira na outbox para sincronização.
     */
    suspend fun confirmOfflineManualPix(pending: JSONObject): JSONObject {
        // Only responses produced by the offline Pix branch of submitSale are accepted. The
        // embedded envelope keeps that branch's operationId, so the queued sale has the same id
        // the user saw.
        require(pending.optBoolean("offlineManualPending")) { "Esta cobrança não é um Pix manual offline pendente." }
        val copyPaste = pending.optString("copyPaste").trim()
        val envelope = JSONObject(pending.getString("offlineSaleEnvelope"))
        val operationId = envelope.getString("operationId")
        val updatedSale = envelope.getJSONObject("sale")
            .put("offlineManualPixConfirmed", true)
            .put("offlineManualPixCopyPaste", copyPaste)
            .put("offlineManualPixWithoutQr", copyPaste.isBlank())
            .put("offlineManualPixConfirmedAt", Instant.now().toString())
        envelope.put("sale", updatedSale)
        val session = sessions.read()
        val dao = dao(session)
        dao.enqueue(
            OutboxEntity(
                operationId = operationId,
                type = "sale",
                payloadJson = bindActor169(session, envelope).toString()
            )
        )
        scheduleSync()
        return JSONObject().put("ok", true).put("queued", true).put("operationId", operationId)
            .put("message", "Pix confirmado manualmente. Venda salva no aparelho e aguardando sincronização.")
    }

    /**
     * Queries a sale's Pix status and passes the confirm flag through. An approved status with a
     * host command is marked printPending.
     */
    suspend fun pixStatus(saleId: String, confirm: Boolean = false): JSONObject {
        val session = sessions.read()
        val status = api.pixStatus(session.accountToken, session.operatorToken, sessions.fingerprint, saleId, confirm)
        val commandId = status.optString("hostCommandId")
        if (status.optString("status") == "approved" && commandId.isNotBlank()) {
            status.put("printPending", true).put("message", "Pagamento confirmado. O cupom foi encaminhado ao caixa Windows.")
        }
        return status
    }

    /**
     * Polls a host command every 500 ms. Attempts are clamped to 1..60, so the default 24 waits
     * about 12 seconds and 40 about 20. "applied" returns at once, "failed" or "cancelled" throw
     * with the result's error or message, and any other status keeps polling until the attempts
     * run out.
     */
    private suspend fun awaitCommand(commandId: String, maximumAttempts: Int = 24): JSONObject {
        val session = sessions.read()
        val token = session.accountToken
        val operatorToken = session.operatorToken
        val attempts = maximumAttempts.coerceIn(1, 60)
        var last = JSONObject().put("status", "pending")
        repeat(attempts) {
            last = api.commandStatus(token, operatorToken, sessions.fingerprint, commandId)
            when (last.optString("status")) {
                "applied" -> return last
                "failed", "cancelled" -> {
                    val result = last.optJSONObject("result")
                    // An empty error falls through to the message, and an empty message to a fixed
                    // text.
                    val detail = result?.optString("error")?.ifBlank { null }
                        ?: result?.optString("message")?.ifBlank { null }
                        ?: "O caixa Windows recusou a impressão."
                    throw RuntimeException(detail)
                }
            }
            delay(500)
        }
        throw RuntimeException("O caixa Windows não confirmou a solicitação a tempo. Ela continua preservada na fila; escolha outro caixa online ou tente novamente.")
    }

    suspend fun saleDetail(saleId: String): JSONObject {
        val session = sessions.read()
        return api.saleDetail(session.accountToken, session.operatorToken, sessions.fingerprint, saleId)
    }

    /**
     * Cancels a sale on the server. When the sale is applied or already cancelled, local stock is
     * refreshed; if that refresh fails, the response is flagged and a sync is scheduled to retry
     * it later.
     */
    suspend fun cancelSale(saleId: String, reason: String, pin: String): JSONObject {
        val session = sessions.read()
        val response = api.cancelSale(
            session.accountToken, session.operatorToken, sessions.fingerprint,
            saleId, reason, pin,
        )
        if (response.optBoolean("applied") || response.optBoolean("alreadyCancelled")) {
            // Venda cancelada no servidor: atualiza o estoque local ou agenda a sincronização.
            runCatching { refreshCatalogIncremental(session) }
                .onFailure {
                    response.put("stockRefreshPending", true)
                    scheduleSync()
                }
        }
        return response
    }

    /** Reimprime a venda no caixa escolhido e aguarda a confirmação dele. */
    suspend fun reprintSale(
        saleId: String,
        printTargetDeviceId: String,
        copies: Int = 1,
    ): JSONObject {
        // Like printTableConference, this returns immediately when there is no command or the
        // target is waiting, but it polls for up to 40 attempts.
        val session = sessions.read()
        val response = api.reprintSale(
            session.accountToken, session.operatorToken, sessions.fingerprint,
            saleId, printTargetDeviceId, copies,
        )
        val commandId = response.optString("commandId")
        if (commandId.isBlank() || response.optBoolean("waitingForTarget")) return response

        // Aguarda o caixa de destino confirmar o comando de impressão.
        val status = awaitCommand(commandId, maximumAttempts = 40)
        val result = status.optJSONObject("result")
        // Success needs status applied, a result object and printed true. Any other combination
        // throws, using the device's error text when there is one.
        if (status.optString("status") != "applied" || result == null || !result.optBoolean("printed")) {
            val message = result?.optString("error").orEmpty()
            throw RuntimeException(
                if (message.isBlank()) "O caixa Windows não confirmou a reimpressão." else message,
            )
        }
        val printer = result.optString("printerName").ifBlank {
            result.optJSONObject("result")?.optString("printerName").orEmpty()
        }
        val destination = printer.ifBlank { "Padrão do Windows" }
        response.put("message", "Comprovante reimpresso por $destination no caixa escolhido.")
            .put("commandStatus", status)
        return response
    }

    /** Consulta as movimentações do produto no servidor. */
    suspend fun productTransactions(product: ProductEntity): JSONObject {
        val session = sessions.read()
        val body = JSONObject()
            .put("fingerprint", sessions.fingerprint)
            .put("productId", product.id)
            .put("catalogKey", product.catalogKey)
            .put("barcode", product.barcode)
            .put("sku", product.sku)
            .put("limit", 200)
        return api.productTransactions(
            session.accountToken, session.operatorToken, body,
        )
    }

    /**
     * Web billing must load, otherwise the error reaches the caller. A failure of the store
     * catalog only turns playBilling into enabled false with the error message.
     */
    suspend fun billing(): JSONObject {
        val session = sessions.read()
        val web = api.billing(session.accountToken, session.operatorToken, sessions.fingerprint)
        val play = runCatching {
            api.playCatalog(session.accountToken, session.operatorToken, sessions.fingerprint)
        }.getOrElse { error ->
            JSONObject().put("enabled", false).put("message", error.message.orEmpty())
        }
        return web.put("playBilling", play)
    }

    /**
     * The annotation only declares JSONException for Java callers; it does not change behaviour.
     */
    @Throws(JSONException::class)
    suspend fun prepareInvoice(orderId: String): JSONObject {
        val session = sessions.read()
        return api.prepareInvoice(
            session.accountToken, session.operatorToken, sessions.fingerprint, orderId,
        )
    }

    suspend fun verifyPlayPurchase(
        productId: String,
        productType: String,
        purchaseToken: String,
        orderId: String,
    ): JSONObject {
        val session = sessions.read()
        val body = JSONObject()
            .put("fingerprint", sessions.fingerprint)
            .put("productId", productId)
            .put("productType", productType)
            .put("purchaseToken", purchaseToken)
            .put("orderId", orderId)
        return api.verifyPlayPurchase(session.accountToken, session.operatorToken, body)
    }

    suspend fun invoiceStatus(orderId: String): JSONObject {
        val session = sessions.read()
        return api.invoiceStatus(
            session.accountToken, session.operatorToken, sessions.fingerprint, orderId,
        )
    }

    suspend fun claimHost(): JSONObject {
        val session = sessions.read()
        return api.claimHost(session.accountToken, session.operatorToken, sessions.fingerprint)
    }

    suspend fun removeDevice(deviceId: String): JSONObject {
        val session = sessions.read()
        return api.removeDevice(
            session.accountToken, session.operatorToken, sessions.fingerprint, deviceId,
        )
    }

    /**
     * Loads four provider settings concurrently from one snapshot. Each loader turns its own
     * failure into an empty object, so one provider failing does not fail the others. Once all
     * have finished, it throws if the account changed during the wait.
     */
    suspend fun paymentSettings(): JSONObject = coroutineScope {
        val snapshot = sessions.read()
        val mercadoPago = async { mercadoPagoSettings(snapshot) }
        val manualPix = async { manualPixSettings(snapshot) }
        val pagBank = async { pagBankSettings(snapshot) }
        val stone = async { stoneSettings(snapshot) }
        JSONObject().apply {
            put("mercadoPago", mercadoPago.await())
            put("manualPix", manualPix.await())
            put("pagbank", pagBank.await())
            put("stone", stone.await())
        }.also {
            val currentAccountId = sessions.activeAccountId.value
            require(currentAccountId == snapshot.accountId) {
                "A empresa foi trocada. Atualize as configurações."
            }
        }
    }

    /**
     * Like the next five wrappers, this sends only the account token, without the operator token
     * or the fingerprint.
     */
    suspend fun saveBankSettings(provider: String, payload: JSONObject): JSONObject =
        sessions.read().let { api.saveBankSettings(it.accountToken, provider, payload) }

    suspend fun testBankSettings(provider: String): JSONObject =
        sessions.read().let { api.testBankSettings(it.accountToken, provider) }

    suspend fun saveMercadoPago(payload: JSONObject): JSONObject =
        sessions.read().let { api.saveMercadoPago(it.accountToken, payload) }

    suspend fun testMercadoPago(): JSONObject =
        sessions.read().let { api.testMercadoPago(it.accountToken) }

    suspend fun saveManualPix(payload: JSONObject): JSONObject =
        sessions.read().let { api.saveManualPix(it.accountToken, payload) }

    suspend fun savePixPreference(mode: String): JSONObject =
        sessions.read().let { api.savePixPreference(it.accountToken, mode) }

    suspend fun saveCheckoutSettings(payload: JSONObject): JSONObject =
        sessions.read().let {
            api.saveCheckoutSettings(
                accountToken = it.accountToken,
                operatorToken = it.operatorToken,
                fingerprint = sessions.fingerprint,
                payload = payload
            )
        }

    suspend fun autoPartsPreferences(): JSONObject =
        sessions.read().let { api.autoPartsPreferences(it.accountToken) }

    /**
     * The set becomes a JSON array in the set's iteration order.
     */
    suspend fun saveAutoPartsPreferences(types: Set<String>): JSONObject =
        sessions.read().let { api.saveAutoPartsPreferences(it.accountToken, JSONArray(types.toList())) }

    suspend fun autoPartsCatalog(type: String): JSONObject =
        sessions.read().let { api.autoPartsCatalog(it.accountToken, type) }

    /**
     * Pushes one product and turns the result into a clear outcome. Any conflict throws, with a
     * message chosen by the first conflict's reason. A result with no conflicts still fails unless
     * it was queued or at least one product was accepted or unchanged; for example, zero accepted
     * and one unchanged passes.
     */
    suspend fun pushProduct(product: JSONObject, permission: String): JSONObject =
        pushProducts(listOf(product), permission).also { result ->
            val conflict = result.optJSONArray("conflicts")?.optJSONObject(0)
            val count = result.optInt("conflictCount", 0)
            if (conflict != null || count > 0) {
                throw IllegalStateException(
                    when (conflict?.optString("reason").orEmpty()) {
                        "newer_cloud_stock" -> "O estoque mudou em outro aparelho. Atualize o produto antes de repetir."
                        "newer_cloud_image" -> "A imagem mudou em outro aparelho. Atualize o produto antes de repetir."
                        else -> "O produto mudou em outro aparelho. Atualize o cadastro antes de repetir."
                    }
                )
            }
            val accepted = result.optBoolean("queued") ||
                result.optInt("acceptedCount", 0) + (result.optJSONArray("unchanged")?.length() ?: 0) >= 1
            check(accepted) { "O Cloud não confirmou este produto. Atualize a lista e tente novamente." }
        }

    /**
     * These four loaders give the fetch helper the repository and the snapshot, and fall back to
     * an empty object on any failure.
     */
    private suspend fun mercadoPagoSettings(snapshot: SessionSnapshot): JSONObject =
        runCatching {
            fetchMercadoPago(this, snapshot)
        }.getOrDefault(JSONObject())

    private suspend fun manualPixSettings(snapshot: SessionSnapshot): JSONObject =
        runCatching { fetchManualPix(this, snapshot) }.getOrDefault(JSONObject())

    private suspend fun pagBankSettings(snapshot: SessionSnapshot): JSONObject =
        runCatching { fetchPagBank(this, snapshot) }.getOrDefault(JSONObject())

    private suspend fun stoneSettings(snapshot: SessionSnapshot): JSONObject =
        runCatching { fetchStone(this, snapshot) }.getOrDefault(JSONObject())

    /**
     * Sends up to 500 products; any beyond that are not included in the request. Only an
     * IOException leads to queueing, and a CloudException of any status reaches the caller.
     */
    suspend fun pushProducts(products: List<JSONObject>, permission: String): JSONObject {
        require(products.isNotEmpty()) { "Selecione ao menos um produto." }
        val session = sessions.read()
        val accountDao = dao(session)
        val payload = JSONObject()
            .put("fingerprint", sessions.fingerprint)
            .put("permission", permission)
        payload.put("products", JSONArray().also { arr -> products.take(500).forEach(arr::put) })
        val response = try {
            api.pushProducts(session.accountToken, session.operatorToken, payload)
        } catch (e: IOException) {
            val operationId = UUID.randomUUID().toString()
            // Gate only: without a valid offline snapshot the push fails instead of being queued.
            cachedBootstrap169(session)
            accountDao.enqueue(
                OutboxEntity(
                    operationId = operationId,
                    type = "product_push",
                    payloadJson = bindActor169(session, payload).toString()
                )
            )
            // Local rows are built from the pushed data so the change shows on this device before
            // syncing. Products without an id or catalog key are skipped. Prices become cents by
            // rounding, so 19.99 becomes 1999.
            val cachedRows = products.mapNotNull { product ->
                val copy = JSONObject(product.toString())
                val key = copy.optString("id", copy.optString("catalogKey"))
                if (key.isBlank()) return@mapNotNull null
                ProductEntity(
                    id = key,
                    catalogKey = copy.optString("catalogKey", key),
                    revision = copy.optLong("baseRevision"),
                    name = copy.optString("name", "Produto"),
                    barcode = copy.optString("barcode"),
                    sku = copy.optString("sku"),
                    category = copy.optString("category"),
                    unit = copy.optString("unit", "UN"),
                    priceCents = (copy.optDouble("price") * 100.0).roundToLong(),
                    costCents = (copy.optDouble("cost") * 100.0).roundToLong(),
                    stock = copy.optDouble("stock"),
                    imageUrl = copy.optString("imageUrl").ifBlank {
                        // Without an image URL, inline Base64 becomes a data URI, with image/jpeg
                        // as the default type.
                        copy.optString("imageBase64").takeIf(String::isNotBlank)
                            ?.let { "data:${copy.optString("imageMime", "image/jpeg")};base64,$it" }
                            .orEmpty()
                    },
                    active = copy.optBoolean("active", true) && !copy.optBoolean("deleted", false),
                    rawJson = copy.toString()
                )
            }
            if (cachedRows.isNotEmpty()) accountDao.upsertProducts(cachedRows)
            scheduleSync()
            return JSONObject()
                .put("ok", true)
                .put("queued", true)
                .put("operationId", operationId)
                .put("message", "Produto salvo no aparelho e aguardando sincronização.")
        }
        // Rows the server accepted or found unchanged are stored without moving the cursor, so the
        // next incremental pull still fetches everything after the old revision.
        val catalogRows = JSONArray()
        listOf("accepted", "unchanged").forEach { key ->
            val array = response.optJSONArray(key) ?: return@forEach
            for (index in 0 until array.length()) array.optJSONObject(index)?.let(catalogRows::put)
        }
        if (catalogRows.length() > 0) persistCatalog(JSONObject().put("rows", catalogRows), accountDao, advanceCursor = false)
        // A failed refresh does not fail the push; it only replaces the message.
        val refreshed = runCatching { refreshCatalogIncremental(session) }
        if (refreshed.exceptionOrNull() != null) {
            response.put(
                "message",
                "Alteração confirmada no Cloud; atualize o catálogo deste aparelho quando a conexão estabilizar."
            )
        }
        return response
    }

    // Sends a business mutation to the cloud; when the call fails in a way that can be retried later,
    // the mutation is stored in the outbox and a sync is scheduled.
    suspend fun mutateBusiness(entity: String, action: String = "upsert", payload: JSONObject): JSONObject {
        val operationId = UUID.randomUUID().toString()
        val envelope = JSONObject()
            .put("fingerprint", sessions.fingerprint)
            .put("operationId", operationId)
            .put("entity", entity)
            .put("action", action)
            .put("data", payload)
        val session = sessions.read()
        val dao = dao(session)
        try {
            return api.mutateBusiness(session.accountToken, session.operatorToken, envelope)
        } catch (error: Throwable) {
            // && binds tighter than ||, so this means an IOException, or a CloudException with one
            // of the transient statuses.
            val network = error is IOException || error is CloudException && error.status in setOf(408, 429, 502, 503, 504)
            if(!network) throw error
            // Gate only: without a valid offline snapshot the mutation is not queued and the error
            // from cachedBootstrap169 is thrown.
            cachedBootstrap169(session)
            val actorBoundPayload = bindActor169(session, envelope).toString()
            dao.enqueue(OutboxEntity(operationId = operationId, type = "business_mutation", payloadJson = actorBoundPayload))
            scheduleSync()
            return JSONObject().put("ok", true).put("queued", true).put("operationId", operationId)
                .put("message", "Alteração salva no aparelho e aguardando sincronização.")
        }
    }

    // Sends queued offline operations to the cloud and marks each one sent or failed. The first
    // failure stops the sync after a catalog refresh; a full run also prunes old sent records.
    suspend fun syncPending(accountId: String): Int = syncMutex.withLock {
        // Returns the number sent. It works on the given account, which need not be the active
        // one, and does nothing when that account or its token is missing.
        if (accountId.isBlank()) return@withLock 0
        val session = sessions.read(accountId)
        if (session.accountId != accountId || session.accountToken.isBlank()) return@withLock 0
        val dao = dao(session)
        // Operations left in the sending state by a run that stopped are handed back by
        // recoverInterrupted, which gets a cutoff five minutes in the past.
        val staleBefore = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5)
        dao.recoverInterrupted(staleBefore)
        var sent = 0
        // At most four batches of 25, so one run sends no more than 100 operations. The rest wait
        // for the next run.
        repeat(4) {
            val batch = dao.pending(25)
            batch.forEach { operation ->
                // Stop as soon as an operation can't be marked as sending.
                if (dao.markSending(operation.id) != 1) return@withLock sent
                val error = runCatching {
                    val payload = JSONObject(operation.payloadJson)
                    // Resolving the operator is inside runCatching, so a missing operator token
                    // marks this operation failed instead of crashing the worker.
                    val actorToken = queuedActor169(session, payload)
                    when (operation.type) {
                        "sale" -> api.submitSale(session.accountToken, actorToken, JSONObject(operation.payloadJson))
                        "cash169" -> api.native168(session.accountToken, actorToken, payload)
                        "table_order" -> {
                            val envelope = JSONObject(operation.payloadJson)
                            val tableId = envelope.getInt("tableId")
                            api.sendTableOrder(session.accountToken, actorToken, sessions.fingerprint, tableId, envelope.getJSONObject("payload"))
                        }
                        "product_push" -> {
                            val response = api.pushProducts(session.accountToken, actorToken, JSONObject(operation.payloadJson))
                            // A push with conflicts counts as a failure, so the operation is
                            // marked failed and the run stops.
                            if (response.optInt("conflictCount", 0) != 0) throw IllegalArgumentException("O produto foi alterado em outro aparelho. Atualize o catálogo antes de reenviar.")
                        }
                        "business_mutation" -> api.mutateBusiness(session.accountToken, actorToken, JSONObject(operation.payloadJson))
                        else -> throw IllegalStateException("Operacao offline desconhecida: ${operation.type}")
                    }
                }.exceptionOrNull()
                if (error == null) {
                    dao.markSent(operation.id)
                    sent += 1
                } else {
                    // The stored error is cut to 500 characters. Stopping at the first failure
                    // keeps later operations from reaching the server before the one that failed.
                    dao.markFailed(operation.id, error.message.orEmpty().take(500))
                    runCatching { refreshCatalogIncremental(session) }
                    return@withLock sent
                }
            }
        }
        // Only a run that hits no failure and no claim clash gets here. Sent records older than
        // seven days are then pruned.
        runCatching { refreshCatalogIncremental(session) }
        dao.pruneSent(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7))
        sent
    }

    /**
     * Counts queued operations for the given account. It returns 0 when the account is blank or
     * its session cannot be read for that id.
     */
    suspend fun pendingSyncCount(accountId: String = sessions.activeAccountId.value): Int {
        if (accountId.isBlank()) return 0
        val snap = sessions.read(accountId)
        if (snap.accountId != accountId) return 0
        return dao(snap).pendingCount()
    }

    suspend fun requestAccountDeletion(password: String, confirmation: String): JSONObject {
        val s = sessions.read()
        require(s.accountToken.isNotBlank() && s.operatorToken.isNotBlank()) { "Entre novamente e confirme o PIN administrativo." }
        // Each call sends a fresh UUID along with the password and the confirmation text.
        return api.requestAccountDeletion(s.accountToken, s.operatorToken, sessions.fingerprint, password, confirmation, UUID.randomUUID().toString())
    }

    suspend fun fiscalConfig(): JSONObject {
        val s = sessions.read()
        return api.fiscalConfig(s.accountToken)
    }

    suspend fun saveFiscalConfig(payload: JSONObject): JSONObject {
        val s = sessions.read()
        return api.saveFiscalConfig(s.accountToken, sessions.fingerprint, payload)
    }

    suspend fun fiscalTrainingMode(): JSONObject {
        val s = sessions.read()
        return api.fiscalTrainingMode(s.accountToken, sessions.fingerprint)
    }

    suspend fun saveFiscalTrainingMode(training: Boolean): JSONObject {
        val s = sessions.read()
        return api.saveFiscalTrainingMode(s.accountToken, sessions.fingerprint, training)
    }

    /**
     * Asks WorkManager to drain one account's outbox once a network is connected, with exponential
     * backoff starting at 15 seconds. KEEP means a call made while the same account's job is
     * already waiting or running adds nothing.
     */
    fun scheduleSync(accountId: String = sessions.activeAccountId.value) {
        if (accountId.isBlank()) return
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .setInputData(Data.Builder().putString(SyncWorker.ACCOUNT_ID, accountId).build())
            .addTag("meupdv-account-$accountId")
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork("meupdv-outbox-$accountId", ExistingWorkPolicy.KEEP, request)
    }

    fun schedulePeriodicSync(accountId: String = sessions.activeAccountId.value) {
        if (accountId.isBlank()) return
        // WorkManager does not run periodic work more often than every 15 minutes. UPDATE changes
        // an existing schedule for this account without creating a second one.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(Data.Builder().putString(SyncWorker.ACCOUNT_ID, accountId).build())
            .addTag("meupdv-account-$accountId")
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("meupdv-cloud-periodic-$accountId", ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    /**
     * Schedules both jobs for every saved account, not just the active one, so queues of inactive
     * accounts drain too.
     */
    fun scheduleAllAccountSync() {
        sessions.accounts().forEach { account ->
            scheduleSync(account.id)
            schedulePeriodicSync(account.id)
        }
    }

    /**
     * Applies a catalog page to the given database. New product rules are saved before rows are
     * mapped. When the rules changed, they are re-applied to products already stored. Finally the
     * cursor is advanced unless advanceCursor is false. A page without a rows array returns after
     * saving the rules and leaves the cursor alone.
     */
    internal suspend fun persistCatalog(catalog: JSONObject?, accountDao: MeuPdvDao, advanceCursor: Boolean = true) {
        if (catalog == null) return
        // Read before the new rules are saved, so the change test below compares against the old
        // text.
        val previousRules169 = accountDao.state("product_rules169")
        val nextRules169 = catalog.optJSONObject("productRules")
            ?.also { accountDao.saveState(AppStateEntity("product_rules169", it.toString())) }
        val rules169 = nextRules169 ?: accountDao.state("product_rules169")?.let(::JSONObject) ?: JSONObject()
        val rows = catalog.optJSONArray("rows") ?: return
        // Row mapping runs on the Default dispatcher; only the upserts touch the database.
        val entities = withContext(Dispatchers.Default) { mapCatalogRows(rows, this@MeuPdvRepository, rules169) }
        if (entities.isNotEmpty()) accountDao.upsertProducts(entities)
        // Changed product rules are re-applied to the products already stored.
        if (nextRules169 != null && nextRules169.toString() != previousRules169) {
            val local169Products = accountDao.allProductRows169()
            val updated169Products = local169Products.mapNotNull { productRow ->
                val raw = JSONObject(productRow.rawJson)
                val before169 = raw.toString()
                // org.json drops the key when the rules carry no time-pricing object, so stored
                // products lose their old one.
                raw.put("_timePricing169", rules169.optJSONObject("_timePricing169"))
                val rule = rules169.optJSONObject(productRow.catalogKey)
                raw.put("pos_surcharge_enabled", rule?.optInt("enabled") ?: 0)
                    .put("pos_surcharge_percent", rule?.optDouble("percent") ?: 0.0)
                // Only rows whose JSON text changed are written back.
                if (raw.toString() == before169) null else productRow.copy(rawJson = raw.toString())
            }
            if (updated169Products.isNotEmpty()) accountDao.upsertProducts(updated169Products)
        }
        if (advanceCursor) {
            // Uses nextSince, then currentRevision, then 0, so a page with neither key resets the
            // cursor and the next pull starts from the beginning.
            val cursor = catalog.optLong("nextSince", catalog.optLong("currentRevision"))
            accountDao.saveState(AppStateEntity("catalog_revision", cursor.toString()))
        }
    }

    /**
     * Empties the current account's product table and restarts its cursor at 0. It also writes the
     * marker that makes bootstrap treat the database as current instead of legacy.
     */
    private suspend fun resetCatalogForAccount() {
        val accountDao = dao()
        accountDao.clearProducts()
        accountDao.saveState(AppStateEntity("catalog_revision", "0"))
        accountDao.saveState(AppStateEntity("catalog_mapper", "9"))
    }
}

/**
 * quotes() and upsertQuote read and write the whole quote list as one JSON array text under this
 * app state key.
 */
const val quoteStateKey = "mobile_quotes_v1"
