package com.cyvilio.android.data

import android.content.Context
import android.util.Base64
import com.cyvilio.android.MobileQuote
import com.cyvilio.android.QuotePdf
import com.cyvilio.android.network.CloudApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class MeuPdvRepository(
    private val context: Context,
    private val api: CloudApi,
    private val sessions: SecureSessionStore,
) {
    private val quoteMutex = Mutex()

    private suspend fun upsertQuote(quote: MobileQuote) {
        quoteMutex.withLock {
            // Read, rewrite and save run under quoteMutex, so two concurrent saves cannot
            // overwrite each other's rows. Any row with the same id is dropped and the new quote
            // goes first.
            val rows = quotes().filterNot { it.id == quote.id }
            val array = JSONArray().put(quote.toJson())
            rows.forEach { array.put(it.toJson()) }
            dao().saveState(AppStateEntity("mobile_quotes_v1", array.toString()))
        }
    }

    suspend fun saveQuote(quote: MobileQuote, company: JSONObject?): MobileQuote {
        // Stored before publishing, so the quote is kept even if the upload fails.
        upsertQuote(quote)
        val session = sessions.read()
        // Any failure, including a blank token, becomes cloudError instead of being thrown. The
        // require message is shown to the user.
        val published = runCatching {
            require(session.accountToken.isNotBlank()) { "Entre na conta para publicar o orçamento." }
            val pdfData = withContext(Dispatchers.IO) {
                QuotePdf.create(context, quote, company).readBytes()
            }
            api.publishQuote(
                accountToken = session.accountToken,
                deviceFingerprint = sessions.fingerprint,
                quote = quote.toCloudJson(),
                pdfBase64 = Base64.encodeToString(pdfData, Base64.NO_WRAP),
            )
        }.fold(
            onSuccess = {
                quote.copy(
                    publicUrl = it.optString("publicUrl"),
                    downloadUrl = it.optString("downloadUrl"),
                    cloudError = "",
                )
            },
            onFailure = {
                quote.copy(
                    cloudError = it.message ?: "Sem conexão com o Cloud. O PDF continua disponível neste aparelho.",
                )
            },
        )
        // Saved again so the stored row gets the URLs or the error.
        upsertQuote(published)
        return published
    }

    suspend fun quoteCartLines(quote: MobileQuote): List<CartLine> {
        require(quote.status == "approved" || quote.status == "analysis") {
            "Este orçamento não pode ser cobrado neste estado."
        }
        val dao = dao()
        return quote.lines.map { line ->
            val saved = line.product
            val payload = runCatching { JSONObject(saved.rawJson) }.getOrDefault(JSONObject())
            // An unparseable rawJson becomes an empty object, so this falls back to the id prefix,
            // e.g. "42::variant::red" gives "42".
            val productId = payload.optString("_baseProductId").ifBlank {
                saved.id.substringBefore("::variant::")
            }
            val current = dao.findProductById(productId)
                ?: error("${saved.name} foi removido do catálogo. Revise o orçamento antes de cobrar.")
            require(current.active) {
                "${saved.name} está inativo. Revise o orçamento antes de cobrar."
            }
            val cartProduct = current.forSavedQuote(saved)
            require(cartProduct.priceCents == saved.priceCents) {
                "O preço de ${saved.name} mudou. Crie um orçamento atualizado antes de cobrar."
            }
            CartLine(cartProduct, line.quantity)
        }
    }

    fun products(query: String, includeInactive: Boolean = false): Flow<List<ProductEntity>> =
        sessions.activeAccountId.flatMapLatest {
        if (it.isBlank()) flowOf(emptyList())
        else {
            val database = MeuPdvDb.get(context, it)
            database.catalogDao().search(database.connectionScope, query.trim(), includeInactive)
        }
    }

}
