/*
 * Validates a product form, builds a JSON payload on top of the existing product's payload or a
 * fresh one, and pushes it as a create or an edit. When the push comes back not queued, it also
 * tries a library image assignment and a bootstrap reload, catching their failures instead of
 * throwing. The status text then goes into the UI state before onSaved runs.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity
import org.json.JSONObject
import kotlin.math.abs

internal suspend fun MainViewModel.saveProductBody(
    name: String,
    price: String,
    stock: String,
    cost: String,
    sku: String,
    existing: ProductEntity?,
    barcode: String,
    category: String,
    unit: String,
    ncm: String,
    cest: String,
    cfop: String,
    extras: JSONObject,
    imageBase64: String,
    imageMime: String,
    libraryImageSha256: String,
    onSaved: () -> Unit
) {
    if (name.trim().length < 2) throw IllegalArgumentException("Informe o nome do produto.")
    val normalizedBarcode = barcode.trim()
    val normalizedSku = sku.trim()
    // A clash is another product whose barcode or SKU matches ignoring case; blank inputs never
    // match, and the edited product is skipped by id.
    val duplicate = allProducts.value.firstOrNull { product ->
        product.id != existing?.id && (
            normalizedBarcode.isNotEmpty() && product.barcode.equals(normalizedBarcode, true) ||
                normalizedSku.isNotEmpty() && product.sku.equals(normalizedSku, true)
            )
    }
    if (duplicate != null) {
        throw IllegalArgumentException("Código de barras ou SKU já cadastrado em ${duplicate.name}. Abra esse produto para editar.")
    }
    val safePrice = parseMoneyInput(price) ?: throw IllegalStateException("Informe um preço de venda válido.")
    // "2,5" becomes 2.5; unparseable stock becomes 0.0 rather than failing.
    val safeStock = stock.replace(',', '.').toDoubleOrNull() ?: 0.0
    val safeCost = parseMoneyInput(cost) ?: throw IllegalStateException("Informe um custo válido.")
    // Edits need a 64-character hex key, from catalogKey first and id second; otherwise the save
    // stops without creating a record.
    val catalogKey = if (existing != null) {
        existing.catalogKey.takeIf { it.matches(Regex("[a-fA-F0-9]{64}")) }
            ?: existing.id.takeIf { it.matches(Regex("[a-fA-F0-9]{64}")) }
            ?: throw IllegalStateException("A identidade deste produto ainda não sincronizou. Atualize o catálogo antes de editar; nenhum novo cadastro foi criado.")
    } else {
        newCatalogKey()
    }
    val base = existing?.let { productPayloadWithoutImageUpload(it) } ?: JSONObject().put("id", catalogKey).put("active", true)
    base.put("id", catalogKey).put("catalogKey", catalogKey).put("baseRevision", existing?.revision ?: 0L)
        .put("name", name.trim()).put("barcode", normalizedBarcode).put("sku", normalizedSku)
        .put("category", category.trim()).put("unit", unit.trim().uppercase().ifBlank { "UN" })
        .put("price", safePrice).put("cost", safeCost).put("stock", safeStock)
    // Example: stored 5.0 and entered 5.0 gives "preserve"; entered 7 gives "replace". New
    // products always get "replace".
    val explicitStockDelta = existing?.let { abs(safeStock - it.stock) > 0.000001 } == true
    base.put("stockMode", if (explicitStockDelta || existing == null) "replace" else "preserve")
    base.put("ncm", ncm.filter(Char::isDigit).take(8))
    base.put("cest", cest.filter(Char::isDigit).take(7))
    base.put("cfop", cfop.filter(Char::isDigit).take(4))
    // Extras are copied last, so they overwrite any field set above.
    extras.keys().forEach { key -> base.put(key, extras.opt(key)) }
    if (imageBase64.isNotBlank()) {
        // A new upload drops the older image references so only the new image travels.
        listOf("imageUrl", "image_url", "imagePath", "image_path", "imageSha256").forEach(base::remove)
        base.put("imageBase64", imageBase64).put("imageMime", imageMime)
    }
    val result = repository.pushProduct(base, if (existing == null) "products.create" else "products.edit")
    val queued = result.optBoolean("queued")
    // Runs only when the push was not queued.
    val libraryImageError = if (!queued && libraryImageSha256.isNotBlank()) {
        runCatching { repository.assignLibraryImage(catalogKey, libraryImageSha256, existing) }.exceptionOrNull()
    } else null
    val bootstrapError = if (!queued) runCatching { loadBootstrap() }.exceptionOrNull() else null
    // A message from the result wins over the default text.
    val message = result.optString("message").ifBlank {
        if (queued) "Produto salvo no aparelho e aguardando sincronização." else if (existing == null) "Produto cadastrado e sincronizado." else "Produto atualizado em todos os aparelhos."
    }
    // A library image failure is reported instead of a bootstrap failure, so at most one suffix is
    // added.
    val extra = when {
        libraryImageError != null -> " Foto da biblioteca pendente: ${libraryImageError.message ?: "tente novamente"}."
        bootstrapError != null -> " Atualização completa pendente neste aparelho; o cadastro já foi confirmado no Cloud."
        else -> ""
    }
    _ui.value = _ui.value.copy(message = message + extra)
    onSaved()
}
