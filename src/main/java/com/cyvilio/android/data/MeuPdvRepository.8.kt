package com.cyvilio.android.data

import com.cyvilio.android.network.CloudApi
import org.json.JSONArray
import org.json.JSONObject

class MeuPdvRepository(
    private val api: CloudApi,
    private val sessionStore: SecureSessionStore,
) {
    suspend fun printTableConference(tableId: Int, printTargetDeviceId: String): JSONObject {
        val session = sessionStore.read()
        val accepted = api.printTableConference(session.accountToken, session.operatorToken, sessionStore.fingerprint, tableId, printTargetDeviceId)
        val commandId = accepted.optString("commandId")
        // A blank commandId or a target that is still offline returns the accepted response at
        // once, without any print confirmation.
        if (commandId.isBlank() || accepted.optBoolean("waitingForTarget")) return accepted
        val result = awaitCommand(commandId)
        val printResult = result.optJSONObject("result")
        // Success needs both an "applied" status and printed=true; anything else throws, using the
        // returned error or a default message.
        if (result.optString("status") != "applied" || printResult?.optBoolean("printed") != true) {
            val message = printResult?.optString("error").orEmpty().ifBlank { "O caixa Windows não confirmou o envio da conferência para a impressora." }
            throw RuntimeException(message)
        }
        // The printer name may sit one level deeper, in a nested "result" object.
        val printerName = printResult.optString("printerName").ifBlank { printResult.optJSONObject("result")?.optString("printerName").orEmpty() }
        accepted.put("message", "Conferência enviada por ${printerName.ifBlank { "Padrão do Windows" }} usando o driver configurado no PDV.")
        accepted.put("commandStatus", result)
        return accepted
    }

    suspend fun searchImageLibrary(query: String): JSONObject {
        val session = sessionStore.read()
        val response = api.searchImageLibrary(session.accountToken, session.operatorToken, sessionStore.fingerprint, query)
        val products = response.optJSONArray("products") ?: return response
        for (productIndex in 0 until products.length()) {
            val product = products.optJSONObject(productIndex) ?: continue
            val images = product.optJSONArray("images") ?: continue
            for (imageIndex in 0 until images.length()) {
                val image = images.optJSONObject(imageIndex) ?: continue
                // Either key is accepted, but the absolute URL is always written back under
                // "imageUrl".
                val path = image.optString("imageUrl").ifBlank { image.optString("image_url") }
                image.put("imageUrl", api.mediaUrl(path))
            }
        }
        return response
    }

    suspend fun assignLibraryImage(product: ProductEntity, imageSha256: String): JSONObject = assignLibraryImage(product.catalogKey, imageSha256, product)

    suspend fun assignLibraryImage(
        catalogKey: String,
        imageSha256: String,
        product: ProductEntity? = null,
    ): JSONObject {
        val session = sessionStore.read()
        val response = api.assignLibraryImage(session.accountToken, session.operatorToken, sessionStore.fingerprint, catalogKey, imageSha256)
        // Only the first returned image is used.
        val image = response.optJSONArray("images")?.optJSONObject(0)
        val imageUrl = api.mediaUrl(image?.optString("imageUrl").orEmpty())
        if (imageUrl.isNotBlank() && product != null) {
            // Older image fields are removed so that only the new library URL and hash are pushed
            // with the product.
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
                .put("fingerprint", sessionStore.fingerprint)
                .put("permission", "products.edit")
                .put("products", JSONArray().put(updatedRaw))
            api.pushProducts(session.accountToken, session.operatorToken, payload)
        }
        // Runs even when nothing was pushed, such as when no product was given or no URL came
        // back.
        refreshCatalogIncremental()
        return response
    }

    suspend fun openCash(openingCents: Long): JSONObject = cashOperation169("cash.open", openingCents)
    suspend fun closeCash(closingCents: Long): JSONObject = cashOperation169("cash.close", closingCents)

}
