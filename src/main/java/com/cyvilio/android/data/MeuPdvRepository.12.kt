package com.cyvilio.android.data

import com.cyvilio.android.network.CloudApi
import org.json.JSONException
import org.json.JSONObject

// This file shows part of the class MeuPdvRepository: the sale cancel and reprint calls and the billing,
// invoice and device calls. The other parts of the class are declared elsewhere.
// Members used here, declared in other parts:
//   suspend fun refreshCatalogIncremental(sessionOverride: SessionSnapshot?): Int
//   private suspend fun awaitCommand(commandId: String, attempts: Int): JSONObject
//   fun scheduleSync(reason: String? = null)
class MeuPdvRepository(
    private val api: CloudApi,
    private val sessions: SecureSessionStore,
) {
    suspend fun cancelSale(saleId: String, reason: String, pin: String): JSONObject {
        val session = sessions.read()
        val response = api.cancelSale(
            session.accountToken, session.operatorToken, sessions.fingerprint,
            saleId, reason, pin,
        )
        // Both a fresh cancel and an earlier one count as done, so local stock is refreshed either
        // way; any other outcome returns the response untouched.
        if (response.optBoolean("applied") || response.optBoolean("alreadyCancelled")) {
            // Venda cancelada no servidor: atualiza o estoque local ou agenda a sincronização.
            runCatching { refreshCatalogIncremental(session) }
                .onFailure {
                    // A failed stock refresh never fails the cancel: the flag tells the caller
                    // stock may be stale, and a background sync is queued.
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
        val session = sessions.read()
        val response = api.reprintSale(
            session.accountToken, session.operatorToken, sessions.fingerprint,
            saleId, printTargetDeviceId, copies,
        )
        val commandId = response.optString("commandId")
        // With no command to follow, or the target device not reachable yet, the server's answer
        // goes back as is, without waiting.
        if (commandId.isBlank() || response.optBoolean("waitingForTarget")) return response

        // Aguarda o caixa de destino confirmar o comando de impressão.
        val status = awaitCommand(commandId, attempts = 40)
        val result = status.optJSONObject("result")
        // Success needs all three: status "applied", a result object and printed true. Anything
        // else throws, with the device's error text when it sent one.
        if (status.optString("status") != "applied" || result == null || !result.optBoolean("printed")) {
            val message = result?.optString("error").orEmpty()
            throw RuntimeException(
                if (message.isBlank()) "O caixa Windows não confirmou a reimpressão." else message,
            )
        }
        // The printer name may sit one level down, in result.result, so that spot is read when the
        // top-level name is blank.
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

    suspend fun billing(): JSONObject {
        val session = sessions.read()
        val web = api.billing(session.accountToken, session.operatorToken, sessions.fingerprint)
        // A failing Play catalog call does not fail billing: it becomes a disabled entry carrying
        // the error text. A failing web billing call still throws.
        val play = runCatching {
            api.playCatalog(session.accountToken, session.operatorToken, sessions.fingerprint)
        }.getOrElse { error ->
            JSONObject().put("enabled", false).put("message", error.message.orEmpty())
        }
        return web.put("playBilling", play)
    }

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
}
