/*
 * Derives per-unit and per-package sale variants of a product from settings stored in its raw
 * JSON, and maps those variants back to the physical stock. fractionalSaleInfo parses the
 * settings, falling back to the entity's own columns. asFractionalSale uses that result to build a
 * copy with its own id, unit, price, cost and stock, and writes bookkeeping keys such as
 * _baseProductId, _stockMultiplier and _sourceStock into rawJson. The small readers below read
 * those keys back, so cart quantities and stock labels can be expressed in base units.
 */
package com.cyvilio.android.data

import kotlin.math.roundToLong
import org.json.JSONObject

/**
 * Returns the first key whose value is non-blank after trimming, already trimmed, or "" when no
 * key matches.
 */
private fun JSONObject.firstString(vararg keys: String): String {
    for (key in keys) {
        val value = optString(key).trim().takeIf { it.isNotBlank() }
        if (value != null) return value
    }
    return ""
}

/**
 * Missing, null, unparsable and non-finite values are skipped, so a later key or the fallback is
 * used instead; for example "2,5" is read as 2.5.
 */
private fun JSONObject.firstDouble(fallback: Double, vararg keys: String): Double {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        // Accepts numbers and numeric strings that use a decimal comma
        val number = opt(key).let { value ->
            when (value) {
                is Number -> value.toDouble()
                else -> value.toString().replace(',', '.').toDoubleOrNull()
            }
        }
        if (number != null && number.isFinite()) return number
    }
    return fallback
}

fun ProductEntity.fractionalSaleInfo(): FractionalSaleInfo {
    // Unparsable rawJson becomes an empty object, so every setting falls back to its default
    // instead of throwing.
    val root = runCatching { JSONObject(rawJson) }.getOrDefault(JSONObject())
    // The flag counts as set for JSON true or the integer 1.
    val enabled = root.optBoolean("fraction_sale_enabled") || root.optInt("fraction_sale_enabled") == 1
    val packageUnit = root.firstString("sale_package_unit", "salePackageUnit").uppercase()
        .takeIf { it in setOf("CX", "PCT", "FD", "KIT", "SC", "UN") } ?: "CX"
    // Uses the entity's unit when JSON has none; "LT" is rewritten to "L" before the check, and
    // any value outside the allowed set becomes "UN".
    val baseUnit = root.firstString("package_unit", "packageUnit").ifBlank { unit }
        .uppercase()
        .replace("LT", "L")
        .takeIf { it in setOf("UN", "ML", "L", "G", "KG") } ?: "UN"
    // The 0.001 floor keeps later divisions by unitsPerPackage finite.
    val unitsPerPackage = root.firstDouble(
        fallback = 1.0,
        "package_quantity", "packageQuantity"
    ).coerceAtLeast(0.001)
    val unitPrice = root.firstDouble(
        fallback = priceCents / 100.0,
        "sale_unit_price", "saleUnitPrice", "price"
    ).coerceAtLeast(0.0)
    // Defaults to unit price times package size: 2.50 × 12 = 30.00, stored as 3000 cents.
    val packagePrice = root.firstDouble(
        fallback = unitPrice * unitsPerPackage,
        "sale_package_price", "salePackagePrice"
    ).coerceAtLeast(0.0)
    return FractionalSaleInfo(
        enabled = enabled,
        unitsPerPackage = unitsPerPackage,
        baseUnit = baseUnit,
        packageUnit = packageUnit,
        unitPriceCents = (unitPrice * 100.0).roundToLong(),
        packagePriceCents = (packagePrice * 100.0).roundToLong(),
        unitBarcode = root.firstString("sale_unit_barcode", "saleUnitBarcode"),
        packageBarcode = root.firstString("sale_package_barcode", "salePackageBarcode")
    )
}

/**
 * Returns "" when the key is unset or rawJson does not parse.
 */
fun ProductEntity.fractionMode(): String =
    runCatching { JSONObject(rawJson).optString("_fractionMode") }.getOrDefault("")

fun ProductEntity.stockMultiplier(): Double =
    runCatching { JSONObject(rawJson).optDouble("_stockMultiplier", 1.0).coerceAtLeast(0.001) }.getOrDefault(1.0)

/**
 * Prefers the stored base id; otherwise strips any ::fraction:: or ::variant:: suffix from the id.
 */
fun ProductEntity.baseProductId(): String {
    val root = runCatching { JSONObject(rawJson) }.getOrDefault(JSONObject())
    return root.optString("_baseProductId").ifBlank {
        id.substringBefore("::fraction::").substringBefore("::variant::")
    }
}

/**
 * Falls back to the entity's own stock, clamped to zero or more.
 */
fun ProductEntity.sourceStock(): Double =
    runCatching { JSONObject(rawJson).optDouble("_sourceStock", stock).coerceAtLeast(0.0) }
        .getOrDefault(stock.coerceAtLeast(0.0))

/**
 * multiplier is the number of base units per sold unit. Cost is divided by the current
 * stockMultiplier before scaling, so converting an already converted copy starts from the base
 * cost. For example, a cost of 100 cents becomes 1200 for a package of 12, and 30 units of source
 * stock become 2.5 packages.
 */
fun ProductEntity.asFractionalSale(mode: String): ProductEntity {
    val info = fractionalSaleInfo()
    if (!info.enabled) return this
    val isPackage = mode.equals("package", ignoreCase = true)
    val multiplier = if (isPackage) info.unitsPerPackage else 1.0
    // This parse cannot fail here, because unparsable JSON already made enabled false above. The
    // base id and source stock are read before being rewritten, so repeated conversion keeps the
    // originals.
    val root = JSONObject(rawJson)
        .put("_baseProductId", baseProductId())
        .put("_fractionMode", if (isPackage) "package" else "unit")
        .put("_stockMultiplier", multiplier)
        .put("_sourceStock", sourceStock())
        .put("_fractionBaseUnit", info.baseUnit)
        .put("_fractionPackageUnit", info.packageUnit)
    val newUnit = if (isPackage) info.packageUnit else info.baseUnit
    val newPrice = if (isPackage) info.packagePriceCents else info.unitPriceCents
    val newBarcode = if (isPackage) info.packageBarcode.ifBlank { barcode } else info.unitBarcode.ifBlank { barcode }
    // The old ::fraction:: suffix is stripped first, so "42::fraction::unit" becomes
    // "42::fraction::package" rather than stacking suffixes.
    return copy(
        id = "${id.substringBefore("::fraction::")}::fraction::${if (isPackage) "package" else "unit"}",
        name = "$name · ${if (isPackage) info.packageUnit else info.baseUnit}",
        barcode = newBarcode,
        unit = newUnit,
        priceCents = newPrice,
        costCents = (costCents / stockMultiplier() * multiplier).roundToLong(),
        stock = sourceStock() / multiplier,
        rawJson = root.toString()
    )
}

/**
 * Converts a cart quantity to base units, for example 2 packages of 12 give 24.
 */
fun CartLine.physicalQuantity(): Double = quantity * product.stockMultiplier()

fun fractionalStockLabel(product: ProductEntity): String {
    val info = product.fractionalSaleInfo()
    // Splits source stock into whole packages plus leftover units. For example, 30 units with
    // packages of 12 give "2 CX + 6 UN".
    if (!info.enabled) return "${formatFractionQuantity(product.stock)} ${product.unit}"
    // Small epsilon so floating-point error doesn't drop a whole package
    val packages = kotlin.math.floor((product.sourceStock() + 1e-9) / info.unitsPerPackage).toLong()
    val units = product.sourceStock() - (packages * info.unitsPerPackage)
    return "$packages ${info.packageUnit} + ${formatFractionQuantity(units.coerceAtLeast(0.0))} ${info.baseUnit}"
}

/**
 * Whole numbers print without decimals. Other values are rounded to three places, trailing zeros
 * are dropped and a decimal comma is used, so 2.5 gives "2,5" and 2.0004 gives "2".
 */
private fun formatFractionQuantity(value: Double): String {
    if (value % 1.0 == 0.0) return value.toLong().toString()
    return String.format(java.util.Locale.US, "%.3f", value)
        .trimEnd('0')
        .trimEnd('.')
        .replace('.', ',')
}
