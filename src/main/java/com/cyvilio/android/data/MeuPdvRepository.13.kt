package com.cyvilio.android.data

import com.cyvilio.android.network.CloudApi
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 13 of 17 of the MeuPdvRepository class. This part holds the payment,
// bank, Pix, checkout and auto-parts settings calls, plus the product push check.
// Members used here but declared in other parts:
//   suspend fun pushProducts(list: List<JSONObject>, permission: String?): JSONObject
class MeuPdvRepository(
    private val api: CloudApi,
    val sessions: SecureSessionStore
) {
    suspend fun paymentSettings(): JSONObject = coroutineScope {
        // One snapshot is read up front so all four provider requests use the same account token.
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
            // Fails with IllegalArgumentException if the active account changed while the four
            // reads ran, so settings from one company are never returned under another.
            require(currentAccountId == snapshot.accountId) {
                "A empresa foi trocada. Atualize as configurações."
            }
        }
    }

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
            // Unlike the other saves, this call also sends the operator token and the device
            // fingerprint.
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
     * The set is turned into a list for the JSON array, so the array follows the set's iteration
     * order.
     */
    suspend fun saveAutoPartsPreferences(types: Set<String>): JSONObject =
        sessions.read().let { api.saveAutoPartsPreferences(it.accountToken, JSONArray(types.toList())) }

    suspend fun autoPartsCatalog(type: String): JSONObject =
        sessions.read().let { api.autoPartsCatalog(it.accountToken, type) }

    suspend fun pushProduct(product: JSONObject, permission: String?): JSONObject =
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
            // Accepted if queued, or if accepted plus unchanged entries total at least one. For
            // example, acceptedCount 0 with one unchanged entry gives 1, which counts as accepted.
            val accepted = result.optBoolean("queued") ||
                result.optInt("acceptedCount", 0) + (result.optJSONArray("unchanged")?.length() ?: 0) >= 1
            check(accepted) { "O Cloud não confirmou este produto. Atualize a lista e tente novamente." }
        }

    /**
     * Each provider read turns any failure into an empty object, so one provider failing does not
     * fail paymentSettings.
     */
    private suspend fun mercadoPagoSettings(snapshot: SessionSnapshot): JSONObject =
        runCatching {
            api.mercadoPagoSettings(snapshot.accountToken, snapshot.operatorToken, sessions.fingerprint)
        }.getOrDefault(JSONObject())

    private suspend fun manualPixSettings(snapshot: SessionSnapshot): JSONObject =
        runCatching { api.manualPixSettings(snapshot.accountToken) }.getOrDefault(JSONObject())

    private suspend fun pagBankSettings(snapshot: SessionSnapshot): JSONObject =
        runCatching { api.pagBankSettings(snapshot.accountToken) }.getOrDefault(JSONObject())

    private suspend fun stoneSettings(snapshot: SessionSnapshot): JSONObject =
        runCatching { api.stoneSettings(snapshot.accountToken) }.getOrDefault(JSONObject())

}
