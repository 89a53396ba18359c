package com.cyvilio.android.data

import android.content.Context
import com.cyvilio.android.MobileQuote
import com.cyvilio.android.MobileServiceOrder
import com.cyvilio.android.serviceStatuses
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class MeuPdvRepository(private val context: Context) {
    private val sessions = SecureSessionStore(context)
    private val serviceMutex = Mutex()

    fun nativeSaleItems168(lines: List<CartLine>): JSONArray = JSONArray().apply {
        lines.forEach { put(saleLineJson(it)) }
    }

    private fun dao(session: SessionSnapshot = sessions.read()): MeuPdvDao =
        AppDatabase.get(context, session.databaseName).dao()

    suspend fun serviceOrders(): List<MobileServiceOrder> {
        val session = sessions.read()
        require(session.accountToken.isNotBlank() && session.operatorToken.isNotBlank()) {
            "Entre na conta e confirme o PIN antes de abrir a assistência."
        }
        val offlineDao = dao(session)
        return offlineDao.serviceOrderRows().map { MobileServiceOrder(it.value) }
            .sortedByDescending(MobileServiceOrder::createdAt)
    }

    /**
     * The lock keeps the revision check and the save together, so two saves through this
     * repository cannot both pass the check against the same stored revision.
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
        require(serviceStatuses.containsKey(json.optString("status"))) { "Situação inválida." }
        // A missing field reads as -1 and fails the range check.
        val warranty = json.optInt("warrantyDays", -1)
        require(warranty in 0..3650) { "Informe a garantia em dias, de 0 a 3650." }
        // Only validates the date format; the parsed value is discarded.
        json.optString("dueDate").takeIf(String::isNotBlank)?.let(LocalDate::parse)
        val key = "service_order165:${order.id}"
        val previous = offlineDao.state(key)?.let(::JSONObject)
        // The incoming revision must equal the stored one; the save then writes it plus one
        // (stored 3, incoming 3, saved as 4). A new order has nothing stored, so it is not
        // checked.
        require(previous == null || previous.optInt("revision") == json.optInt("revision")) {
            "Esta ordem mudou. Feche e abra novamente para editar."
        }
        // Once a quote is linked, the items and customer can no longer change.
        require(previous?.optString("quoteId").isNullOrBlank() ||
            (previous!!.optJSONArray("items").toString() == json.optJSONArray("items").toString() &&
                previous.optString("customerId") == json.optString("customerId"))) {
            "Os itens já estão vinculados a uma cobrança."
        }
        val items = json.optJSONArray("items") ?: JSONArray()
        // Every stored item must map to a line; if the counts differ, nothing is saved.
        require(order.lines.size == items.length()) {
            "Há um item antigo incompleto; a ordem foi preservada."
        }
        // Quantities must be finite, above 0 and at most 99999; for unit "UN" they must also be
        // whole (2.0 passes, 1.5 fails).
        order.lines.forEach { line ->
            val valid = line.quantity.isFinite() && line.quantity > 0.0 && line.quantity <= 99999.0 &&
                (line.product.unit.uppercase(Locale.ROOT) != "UN" || line.quantity % 1.0 == 0.0)
            require(valid) { "Confira as quantidades dos itens." }
        }
        val events = json.optJSONArray("events") ?: JSONArray()
        // Each save appends an event; the note tells a first save from an update.
        events.put(JSONObject()
            .put("at", System.currentTimeMillis())
            .put("status", json.optString("status"))
            .put("operator", operator)
            .put("note", if (previous == null) "Ordem recebida" else "Ordem atualizada"))
        json.put("events", events)
            .put("updatedAt", System.currentTimeMillis())
            .put("revision", json.optInt("revision") + 1)
        offlineDao.saveState(AppStateEntity(key, json.toString()))
        MobileServiceOrder(json.toString())
    }

    suspend fun quotes(): List<MobileQuote> {
        val raw = dao().state(quoteStateKey).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Unreadable JSON throws instead of returning an empty list, so callers cannot save over
        // the stored history.
        val loaded = runCatching { JSONArray(raw) }
            .getOrElse { error ->
                throw IllegalStateException(
                    "O histórico local de orçamentos não pôde ser lido. Nenhum dado será sobrescrito.",
                    error
                )
            }
        val parsed = (0 until loaded.length()).mapNotNull { index ->
            loaded.optJSONObject(index)?.let(MobileQuote::fromJson)
        }
        // One entry that fails to parse rejects the whole list instead of silently dropping it.
        require(parsed.size == loaded.length()) {
            "Há um orçamento antigo incompleto neste aparelho. O histórico foi preservado; procure o suporte antes de salvar outro."
        }
        return parsed.sortedByDescending(MobileQuote::updatedAt)
    }

}

const val quoteStateKey = "mobile_quotes_v1"
