/*
 * Builds sale-ready copies of products from the JSON kept in each product's rawJson: a chosen
 * variant, a price for a payment mode, a product rebuilt from a saved quote, or the product
 * matching a scanned code. Derived state is written back into rawJson under underscore-prefixed
 * keys such as _selectedVariantId, _creditPrice and _cashBaseCents, which later calls read. So
 * selectVariant must run before forPayment for a variant's credit price to count. forSavedQuote
 * replays variant selection, fraction mode and payment mode, in that order, from a saved snapshot.
 */
package com.cyvilio.android.data

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

/**
 * Lines of the same product with different selected variants get different identities. A line
 * without a variant ends in a colon with nothing after it.
 */
internal fun ProductEntity.stockIdentity(): String = "${baseProductId()}:${JSONObject(rawJson).optString("_selectedVariantId")}"

/**
 * The type is compared lower-cased in the root locale, so "Service" or "SERVIÇO" both count. Any
 * other value, or a missing key, means not a service.
 */
internal fun ProductEntity.isService(): Boolean {
    return JSONObject(rawJson).optString("product_type").lowercase(java.util.Locale.ROOT) in setOf("service", "servico", "serviço")
}

/**
 * A row with no active key counts as active. Otherwise only the text "1" or "true", in any case,
 * counts, so 0, false or "yes" do not.
 */
fun variantActive(row: JSONObject) =
    !row.has("active") || row.opt("active").toString().lowercase(java.util.Locale.ROOT) in setOf("1", "true")

/**
 * Returns a copy that represents one variant, with an id made of the base id plus the variant id.
 * For example, base id p1 and a row with no id at index 2 give p1::variant::variant-3.
 */
internal fun ProductEntity.selectVariant(row: JSONObject, index: Int = 0): ProductEntity {
    // The variant id is taken from id, then localId, then a name built from the 1-based position.
    // forSavedQuote and matchProductCode rebuild the same name to find the row again.
    val variantId = row.optString("id", row.optString("localId")).ifBlank { "variant-${index + 1}" }
    // Attributes may come as an object or as a JSON string. A malformed string yields an empty
    // object instead of failing.
    val attributes = row.optJSONObject("attributes") ?: runCatching {
        JSONObject(row.optString("attributes_json", "{}"))
    }.getOrDefault(JSONObject())
    // The credit price comes from attributes.credit_price, then the row's credit_price, else 0,
    // which forPayment treats as no credit price.
    val raw = JSONObject(rawJson)
        .put("_baseProductId", id)
        .put("_selectedVariantId", variantId)
        .put("_selectedVariantName", row.optString("name"))
        .put("_selectedVariantSku", row.optString("sku"))
        .put("_selectedVariantBarcode", row.optString("barcode"))
        .put("_creditPrice", attributes.optDouble("credit_price", row.optDouble("credit_price", 0.0)))
    // Price falls back to the base price when the row's price is missing, non-finite or not
    // positive; for example, a row price of 12.5 gives 1250 cents. Cost and stock fall back only
    // when absent, and sku, barcode and image when blank.
    return copy(
        id = "$id::variant::$variantId",
        name = "$name · ${row.optString("name")}",
        sku = row.optString("sku").ifBlank { sku },
        barcode = row.optString("barcode").ifBlank { barcode },
        priceCents = ((row.optDouble("price", priceCents / 100.0).takeIf { it.isFinite() && it > 0 }
            ?: priceCents / 100.0) * 100).roundToLong(),
        costCents = (row.optDouble("cost", costCents / 100.0) * 100).roundToLong(),
        stock = row.optDouble("stock", stock),
        imageUrl = row.optString("imageUrl", row.optString("image_path")).ifBlank { imageUrl },
        rawJson = raw.toString()
    )
}

/**
 * Reprices a product for cash or credit payment, adds any configured surcharge, and records the
 * mode in rawJson.
 */
internal fun ProductEntity.forPayment(credit: Boolean): ProductEntity {
    val raw = JSONObject(rawJson)
    // The first call stores the cash price as _cashBaseCents, and later calls start from it.
    // Switching between credit and cash repeatedly therefore never compounds the surcharge.
    val cashBase = raw.optLong("_cashBaseCents", priceCents)
    val creditPrice = raw.optDouble("_creditPrice", raw.optDouble("credit_price", 0.0))
    // Credit uses the credit price only when it is finite and positive; otherwise credit pays the
    // cash base.
    val baseCents = if (credit && creditPrice.isFinite() && creditPrice > 0) (creditPrice * 100).roundToLong() else cashBase
    // The percentage applies only when pos_surcharge_enabled is 1 or true and the value lies above
    // 0 and at most 1000; otherwise it is 0.
    val surchargePercent = raw.optDouble("pos_surcharge_percent", 0.0)
        .takeIf {
            raw.optInt("pos_surcharge_enabled") == 1 || raw.optBoolean("pos_surcharge_enabled")
        }
        ?.takeIf { it.isFinite() && it > 0.0 && it <= 1000.0 } ?: 0.0
    // For example, a base of 1000 cents with a 10 percent surcharge gives 1100 before timePrice169
    // is applied.
    val total169 = timePrice169(raw, (baseCents * (1.0 + surchargePercent / 100.0)).roundToLong())
    return copy(
        priceCents = total169,
        rawJson = raw
            .put("_cashBaseCents", cashBase)
            .put("_creditMode", credit)
            .put("_surchargeApplied", surchargePercent > 0)
            .put("_surchargePercent", surchargePercent)
            .toString()
    )
}

/**
 * Reprices every cart line's product for the same payment mode and leaves the other line fields
 * unchanged.
 */
internal fun List<CartLine>.forPayment(credit: Boolean): List<CartLine> =
    map { it.copy(product = it.product.forPayment(credit)) }

/**
 * Rebuilds a saved quote line from the current product. It reapplies the snapshot's variant,
 * fraction mode and credit mode, so the price reflects current product data.
 */
internal fun ProductEntity.forSavedQuote(snapshot: ProductEntity): ProductEntity {
    val raw = JSONObject(snapshot.rawJson)
    val selectedVariantId = raw.optString("_selectedVariantId")
    val selected = if (selectedVariantId.isBlank()) this else {
        val variants = JSONObject(rawJson).optJSONArray("variants") ?: JSONArray()
        // A variant with no id or localId is matched by the position that selectVariant named it by.
        val index = (0 until variants.length())
            .firstOrNull { i -> variants.optJSONObject(i)?.let { it.optString("id", it.optString("localId")).ifBlank { "variant-${i + 1}" } == selectedVariantId && variantActive(it) } == true }
            ?: error("A variação de ${snapshot.name} não está mais disponível. Revise o orçamento.")
        selectVariant(variants.getJSONObject(index), index)
    }
    // Only package and unit are recognised; any other or missing mode keeps the selected product
    // as it is.
    val fractionMode = raw.optString("_fractionMode")
    val fractional = if (fractionMode in setOf("package", "unit")) {
        selected.asFractionalSale(fractionMode)
    } else {
        selected
    }
    // Payment mode is applied last, so its price starts from the variant and fraction choices.
    return fractional.forPayment(credit = raw.optBoolean("_creditMode"))
}

/**
 * Finds the one product, variant or fraction whose code equals the given code, ignoring case and
 * surrounding spaces. Returns null for a blank code or when nothing matches.
 */
fun matchProductCode(products: List<ProductEntity>, code: String, editing: Boolean = false): ProductEntity? {
    val normalized = code.trim()
    if (normalized.isEmpty()) return null
    val matches = linkedMapOf<String, ProductEntity>()
    // When editing, inactive products and variants are searched too. The base product is returned
    // instead of a derived variant or fraction.
    products.filter { editing || it.active }.forEach { product ->
        val raw = JSONObject(product.rawJson)
        if (raw.optBoolean("deleted")) return@forEach
        val fractional = product.fractionalSaleInfo()
        if (fractional.enabled) {
            if (fractional.packageBarcode.isNotBlank() && fractional.packageBarcode.equals(normalized, true)) {
                val match = if (editing) product else product.asFractionalSale("package")
                // Keying by id means one item reached through several codes counts only once.
                matches[match.id] = match
            }
            if (fractional.unitBarcode.isNotBlank() && fractional.unitBarcode.equals(normalized, true)) {
                val match = if (editing) product else product.asFractionalSale("unit")
                matches[match.id] = match
            }
        }
        val variants = raw.optJSONArray("variants") ?: JSONArray()
        for (index in 0 until variants.length()) {
            val row = variants.optJSONObject(index) ?: continue
            if (!editing && !variantActive(row)) continue
            val codes = listOf(row.optString("sku"), row.optString("barcode"))
            if (codes.any { it.isNotBlank() && it.equals(normalized, true) }) {
                val match = if (editing) product else product.selectVariant(row, index)
                matches[match.id] = match
            }
        }
        // The product's own code is ignored once one of its variants or fractions already matched.
        val baseCodes = listOf(product.sku, product.barcode)
        if (baseCodes.any { it.isNotBlank() && it.equals(normalized, true) } &&
            matches.values.none { it.baseProductId() == product.id }
        ) {
            matches[product.id] = product
        }
    }
    // Two distinct items sharing a code, such as one product's barcode equal to another's variant
    // sku, throw IllegalArgumentException so the sale cannot pick one arbitrarily.
    if (matches.size > 1) throw IllegalArgumentException("Código $normalized está repetido em produtos ou variações. Corrija os cadastros antes de vender.")
    return matches.values.firstOrNull()
}
