/*
 * Turns a JSON array of catalog rows into ProductEntity objects for local storage. A row may nest
 * its fields in a product object or carry them directly, and row-level values are read before
 * payload values. Image URLs are resolved through the repository's API and given a version
 * parameter. Per-catalogKey surcharge rules and shared time-pricing rules are merged into the
 * stored raw JSON.
 */
package com.cyvilio.android.data

import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

internal fun mapCatalogRows(
    rows: JSONArray,
    repository: MeuPdvRepository,
    rules: JSONObject
): List<ProductEntity> {
    val mappedRows = mutableListOf<ProductEntity>()
    for (index in 0 until rows.length()) {
        val catalogRow = rows.optJSONObject(index) ?: continue
        // Rows without a nested product object are used as the payload themselves, so both row
        // shapes map the same way.
        val payload = catalogRow.optJSONObject("product") ?: catalogRow
        val catalogKey = catalogRow.optString("catalogKey", payload.optString("catalogKey"))
        // A blank id falls back to catalogKey, and a row that has neither is dropped.
        val localProductId = payload.optString("id").ifBlank { catalogKey }
        if (localProductId.isBlank()) continue

        val firstImage = payload.optJSONArray("images")?.optJSONObject(0)
        // The first non-blank candidate wins: row keys are checked first, then payload keys, then
        // the first image entry, and the result is empty if none is set.
        val imageSource = sequenceOf(
            catalogRow.optString("imageUrl"),
            catalogRow.optString("image_url"),
            catalogRow.optString("imagePath"),
            catalogRow.optString("image_path"),
            catalogRow.optString("photoUrl"),
            payload.optString("imageUrl"),
            payload.optString("image_url"),
            payload.optString("imagePath"),
            payload.optString("image_path"),
            payload.optString("cloud_image_url"),
            payload.optString("photoUrl"),
            firstImage?.optString("imageUrl").orEmpty(),
            firstImage?.optString("image_url").orEmpty()
        ).firstOrNull { it.isNotBlank() }.orEmpty()
        var imageUrl = repository.api.mediaUrl(imageSource)
        // A content hash is preferred; without one, the revision number is used, so a missing
        // revision gives "0" and v=0 is still appended.
        val imageMarker = sequenceOf(
            catalogRow.optString("imageSha256"),
            catalogRow.optString("image_sha256"),
            payload.optString("imageSha256"),
            payload.optString("image_sha256"),
            payload.optString("cloud_image_hash")
        ).firstOrNull { it.isNotBlank() }
            ?: catalogRow.optLong("revision", payload.optLong("revision")).toString()
        // Append a version parameter so remote images are refreshed when their hash or revision changes
        if (imageUrl.startsWith("http") && imageMarker.isNotBlank()) {
            // Uses & when the URL already has a query string and ? otherwise, and appends only the
            // first 24 characters of the marker.
            imageUrl += (if ('?' in imageUrl) "&" else "?") + "v=" + imageMarker.take(24)
        }
        // Copies the payload through its string form, so the puts below leave the caller's JSON
        // unchanged.
        val normalized = JSONObject(payload.toString())
            .put("id", localProductId)
            .put("catalogKey", catalogKey)
            .put("revision", catalogRow.optLong("revision", payload.optLong("revision")))
            .put("metadataRevision", catalogRow.optLong("metadataRevision", payload.optLong("metadataRevision")))
            .put("stockRevision", catalogRow.optLong("stockRevision", payload.optLong("stockRevision")))
            .put("deleted", catalogRow.optBoolean("deleted", false))
            .put("imageUrl", imageUrl)
        val surcharge = rules.optJSONObject(catalogKey)
        // org.json's put with a null value removes the key, so a product stores no time-pricing
        // entry when the rules lack it.
        normalized.put("_timePricing169", rules.optJSONObject("_timePricing169"))
        if (surcharge != null) {
            normalized.put("pos_surcharge_enabled", surcharge.optInt("enabled"))
                .put("pos_surcharge_percent", surcharge.optDouble("percent"))
        }

        // Price reads effective_price before price and is scaled to cents with rounding, so 19.99
        // gives 1999 even though 19.99*100 is slightly below it. A product is inactive if its row
        // is deleted or its payload sets active to false.
        mappedRows.add(
            ProductEntity(
                id = localProductId,
                catalogKey = catalogKey,
                revision = catalogRow.optLong("revision", payload.optLong("revision")),
                name = payload.optString("name", "Produto"),
                barcode = payload.optString("barcode"),
                sku = payload.optString("sku"),
                category = payload.optString("category"),
                unit = payload.optString("unit", "UN"),
                priceCents = (payload.optDouble("effective_price", payload.optDouble("price", 0.0)) * 100.0).roundToLong(),
                costCents = (payload.optDouble("cost", 0.0) * 100.0).roundToLong(),
                stock = payload.optDouble("stock", 0.0),
                imageUrl = normalized.optString("imageUrl"),
                active = !catalogRow.optBoolean("deleted", false) && payload.optBoolean("active", true),
                rawJson = normalized.toString()
            )
        )
    }
    return mappedRows
}
