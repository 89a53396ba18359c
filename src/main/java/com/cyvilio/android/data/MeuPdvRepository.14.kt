package com.cyvilio.android.data

import com.cyvilio.android.network.CloudApi
import java.io.IOException
import java.util.UUID
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of MeuPdvRepository, showing the product push path: it queues
// products offline when the cloud is unreachable, or sends them and refreshes the local catalog.
// Members used here that are declared elsewhere in the class:
//   fun dao(session: SessionSnapshot): MeuPdvDao
//   private fun cachedBootstrap169(session: SessionSnapshot): JSONObject
//   private fun bindActor169(session: SessionSnapshot, envelope: JSONObject): JSONObject
//   suspend fun refreshCatalogIncremental(sessionOverride: SessionSnapshot?): Int
//   suspend fun mutateBusiness(entity: String, action: String = "upsert", data: JSONObject): JSONObject
//   private suspend fun persistCatalog(catalog: JSONObject, accountDao: MeuPdvDao, advanceCursor: Boolean)
//   fun scheduleSync(s: String? = null)
class MeuPdvRepository(
    private val api: CloudApi,
    private val sessions: SecureSessionStore
) {

    suspend fun pushProducts(products: List<JSONObject>, permission: String): JSONObject {
        require(products.isNotEmpty()) { "Selecione ao menos um produto." }
        val session = sessions.read()
        val accountDao = dao(session)
        val payload = JSONObject()
            .put("fingerprint", sessions.getFingerprint())
            .put("permission", permission)
        // Only the first 500 products go into the request payload.
        payload.put("products", JSONArray().also { arr -> products.take(500).forEach(arr::put) })
        val response = try {
            api.pushProducts(session.accountToken, session.operatorToken, payload)
        } catch (e: IOException) {
            val operationId = UUID.randomUUID().toString()
            cachedBootstrap169(session)
            accountDao.enqueue(
                OutboxEntity(
                    operationId = operationId,
                    kind = "product_push",
                    payloadJson = bindActor169(session, payload).toString()
                )
            )
            val cachedRows = products.mapNotNull { product ->
                val copy = JSONObject(product.toString())
                // The row key is "id", falling back to "catalogKey"; products with neither are not
                // cached locally.
                val key = copy.optString("id", copy.optString("catalogKey"))
                if (key.isBlank()) return@mapNotNull null
                // Prices become integer cents, e.g. price 12.5 gives 1250.
                ProductEntity(
                    id = key,
                    catalogKey = copy.optString("catalogKey", key),
                    lastRevision = copy.optLong("baseRevision"),
                    name = copy.optString("name", "Produto"),
                    barcode = copy.optString("barcode"),
                    sku = copy.optString("sku"),
                    category = copy.optString("category"),
                    unit = copy.optString("unit", "UN"),
                    priceCents = (copy.optDouble("price") * 100.0).roundToLong(),
                    costCents = (copy.optDouble("cost") * 100.0).roundToLong(),
                    stock = copy.optDouble("stock"),
                    imageUrl = copy.optString("imageUrl").ifBlank {
                        // Without an image URL, inline base64 image data is stored as a data URI,
                        // with MIME type defaulting to image/jpeg.
                        copy.optString("imageBase64").takeIf(String::isNotBlank)
                            ?.let { "data:${copy.optString("imageMime", "image/jpeg")};base64,$it" }
                            .orEmpty()
                    },
                    active = copy.optBoolean("active", true) && !copy.optBoolean("deleted", false),
                    rawJson = copy.toString()
                )
            }
            // Caches the queued products locally so the catalog shows them before sync runs.
            if (cachedRows.isNotEmpty()) accountDao.upsertProducts(cachedRows)
            scheduleSync()
            return JSONObject()
                .put("ok", true)
                .put("queued", true)
                .put("operationId", operationId)
                .put("message", "Produto salvo no aparelho e aguardando sincronização.")
        }
        val catalogRows = JSONArray()
        // Both accepted and unchanged rows from the response are written back, so local rows match
        // the cloud copy.
        listOf("accepted", "unchanged").forEach { key ->
            val array = response.optJSONArray(key) ?: return@forEach
            for (index in 0 until array.length()) array.optJSONObject(index)?.let(catalogRows::put)
        }
        // The cursor is not advanced here, so the incremental refresh below still fetches changes
        // made since the last sync.
        if (catalogRows.length() > 0) persistCatalog(JSONObject().put("rows", catalogRows), accountDao, advanceCursor = false)
        // A failed refresh does not fail the push; only the response message is replaced.
        val refreshed = runCatching { refreshCatalogIncremental(session) }
        if (refreshed.exceptionOrNull() != null) {
            response.put(
                "message",
                "Alteração confirmada no Cloud; atualize o catálogo deste aparelho quando a conexão estabilizar."
            )
        }
        return response
    }
}
