/*
 * Validates a purchase quantity, sends it as a "purchase" business mutation, and then rebuilds the
 * UI state's purchase list around a local summary of the saved item. The quantity text becomes
 * part of a JSON payload. The mutation result supplies the operation id and the message that is
 * shown.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity
import java.util.UUID
import org.json.JSONObject

internal suspend fun MainViewModel.savePurchaseBody(
    quantityText: String,
    existing: PurchaseSummary?,
    product: ProductEntity,
    note: String,
    status: String
) {
    // Comma decimals are accepted, so "2,5" becomes 2.5; unparseable text becomes 0.0, which the
    // require below rejects before any request is sent.
    val quantity = quantityText.replace(',', '.').toDoubleOrNull() ?: 0.0
    require(quantity > 0) { "Informe uma quantidade maior que zero." }
    val payload = JSONObject()
        .put("id", existing?.id ?: "")
        .put("listId", existing?.id ?: "")
        .put("productId", product.id)
        .put("catalogKey", product.catalogKey)
        .put("quantity", quantity)
        .put("unitCost", product.costCents / 100.0)
        .put("note", note)
        .put("status", status)
    val result = repository.mutateBusiness("purchase", payload = payload)
    // A non-blank existing id is kept; otherwise the id is "android-" plus the result's
    // operationId, or plus a random UUID when that key is absent.
    val id = existing?.id?.takeIf { it.isNotBlank() }
        ?: "android-${result.optString("operationId", UUID.randomUUID().toString())}"
    val purchase = PurchaseSummary(
        id = id,
        productId = product.id,
        catalogKey = product.catalogKey,
        name = product.name,
        quantity = quantity,
        unitCostCents = product.costCents,
        status = status
    )
    _ui.value = _ui.value.copy(
        // Drop the edited entry and any open/ordered entry for the same product before appending the new one.
        purchaseList = (_ui.value.purchaseList.filterNot {
            it.id == id || (it.catalogKey == product.catalogKey && it.status in listOf("open", "ordered"))
        } + purchase),
        message = result.optString("message").ifBlank { "Item salvo na lista e enviado ao Host." }
    )
}
