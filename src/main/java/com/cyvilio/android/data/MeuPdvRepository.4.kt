package com.cyvilio.android.data

import com.cyvilio.android.network.CloudApi
import org.json.JSONObject

class MeuPdvRepository(
    private val sessions: SecureSessionStore,
    internal val api: CloudApi
) {
    suspend fun findProductByCode(code: String): ProductEntity? {
        val normalized = code.trim()
        // A code that is blank after trimming returns null without querying the DAO.
        if (normalized.isBlank()) return null
        val candidates = dao().findVariantCandidates(normalized)
        return matchProductCode(candidates, normalized)
    }

    suspend fun findEditableProductByCode(code: String): ProductEntity? {
        val normalized = code.trim()
        if (normalized.isBlank()) return null
        val candidates = dao().findAnyVariantCandidates(normalized)
        // Unlike findProductByCode, this searches with findAnyVariantCandidates and passes true to
        // matchProductCode.
        return matchProductCode(candidates, normalized, true)
    }

    private fun saleLineJson(line: CartLine): JSONObject {
        val raw =
            try {
                // Unparsable rawJson falls back to an empty object, so every underscore-prefixed
                // flag below takes its default (false, 0 or empty string) instead of failing the
                // sale line.
                JSONObject(line.product.rawJson)
            } catch (_: Throwable) {
                JSONObject()
            }
        return JSONObject()
            .put("productId", baseProductId(line.product))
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
            .put("fractionMode", fractionMode(line.product))
            .put("stockMultiplier", stockMultiplier(line.product))
            .put("stockQuantity", physicalQuantity(line))
            .put("variantId", raw.optString("_selectedVariantId", ""))
            .put("variantName", raw.optString("_selectedVariantName", ""))
            .put("variantSku", raw.optString("_selectedVariantSku", ""))
            .put("variantBarcode", raw.optString("_selectedVariantBarcode", ""))
    }

    suspend fun generateInternalProductCode(): String = run {
        val session = sessions.read()
        val response = api.generateInternalProductCode(session.accountToken, session.operatorToken, sessions.fingerprint)
        response.getString("code")
    }

    suspend fun publicPlans(): JSONObject = api.plans()

    suspend fun androidUpdateManifest(): JSONObject = api.androidUpdateManifest()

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
        val email = user?.optString("email").orEmpty().ifBlank { payload.optString("email") }
        val companyName = user?.optString("tenantName").orEmpty().ifBlank { payload.optString("companyName") }
        val tenantId = user?.optString("tenantId").orEmpty()
        // The account is saved before resetCatalogForAccount, and accountId is read back
        // afterwards, so the device below is stored against the account just saved.
        sessions.saveAccount(accountToken, email, companyName, tenantId)
        resetCatalogForAccount()
        val accountId = sessions.read().accountId
        // The device is registered with the token from registration or the fallback login, not
        // with any earlier session.
        val device = api.registerDevice(accountToken, sessions.fingerprint, deviceName)
        val deviceBody = device.getJSONObject("device")
        sessions.saveDevice(deviceBody.getString("id"), deviceBody.optString("name", deviceName), accountId)
        // The snapshot is read after both saves, so it holds the account and the device.
        sessions.read()
    }

    suspend fun login(email: String, password: String, deviceName: String): JSONObject = run {
        val response = api.login(email, password)
        // Unlike registration, a login response without a token throws here, before anything is
        // saved.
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

    suspend fun switchAccount(accountId: String) = run {
        val current = sessions.read()
        // The current operator is locked only when there is both an account and an operator token.
        if (current.accountId.isNotBlank() && current.operatorToken.isNotBlank()) {
            sessions.lockOperator(current.accountId)
        }
        // An account no longer stored on the device throws IllegalArgumentException, and no sync
        // is scheduled.
        require(sessions.switchAccount(accountId)) { "A conta escolhida não está mais salva neste aparelho." }
        scheduleSync()
        schedulePeriodicSync()
    }

}
