/*
 * Raises a product's price in cents by a time-of-day percentage and writes the chosen quote back
 * into the product JSON. timePrice169 picks the quote, and scheduledCents169 applies it. Later
 * calls on the same object reuse the stored quote and time, so the price stays the same.
 */
package com.cyvilio.android.data

import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

fun scheduledCents169(base: Long, percent: Double): Long {
    if (percent <= 0 || !percent.isFinite()) return base
    val value = base.toDouble() * (1.0 + percent / 100.0)
    // Rounds up to a multiple of 50. For example, 1000 at 12.5% gives 1125, then 22.5, then 23,
    // which makes 1150. The epsilon stops an exact 1100 from rounding up to 1150.
    return (ceil(value / 50.0 - 1e-9) * 50.0).toLong()
}

private fun JSONArray.quotes169(): List<JSONObject> = buildList<JSONObject> {
    for (index in 0 until length()) optJSONObject(index)?.let { add(it) }
}

private fun JSONObject.quoteForTime169(pricing: JSONObject, slot: Long): JSONObject? {
    val lockedQuote = optJSONObject("_timePricingQuote169")
    return if (lockedQuote != null) lockedQuote
    else pricing.optJSONArray("quotes")?.quotes169().orEmpty()
        .firstOrNull { slot >= it.optLong("from") && slot < it.optLong("until") }
}

private fun JSONObject.lockQuote169(quote: JSONObject, slot: Long): JSONObject {
    put("_pricedAt169", slot)
    return put("_timePricingQuote169", quote)
}

fun timePrice169(raw: JSONObject, base: Long, nowSeconds: Long = System.currentTimeMillis() / 1_000): Long {
    val service = setOf("service", "servico", "serviço").contains(raw.optString("product_type").lowercase())
    val notReturnable = raw.optInt("returnable_charge") == 0
    val pricing = raw.optJSONObject("_timePricing169") ?: return base
    // Only non-service items whose returnable_charge is 0 get time pricing.
    if (service || !notReturnable) return base
    // A previously stored pricing time takes priority over the current time.
    val slot = raw.optLong("_pricedAt169", nowSeconds)
    val quote = raw.quoteForTime169(pricing, slot)
    if (quote == null) {
        // An enabled schedule without a matching quote means the cached prices are stale
        require(pricing.optJSONObject("config")?.optBoolean("enabled") != true) {
            "Atualize os preços por horário antes de iniciar outra venda."
        }
        return base
    }
    return scheduledCents169(base, quote.optDouble("percent", 0.0)).also {
        raw.lockQuote169(quote, slot)
    }
}
