package com.cyvilio.android.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keys are sorted, so objects with equal content give the same string whatever their key order.
 * Array order is kept.
 */
private fun saleIntentCanonical(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(prefix = "{", postfix = "}") { key ->
        JSONObject.quote(key) + ":" + saleIntentCanonical(value.opt(key))
    }
    is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") {
        saleIntentCanonical(value.opt(it))
    }
    null, JSONObject.NULL -> "null"
    is String -> JSONObject.quote(value)
    else -> value.toString()
}

/**
 * Remove os campos de data e horário da venda e gera uma forma canônica,
 * com as chaves ordenadas, do restante do pedido.
 */
fun saleIntent(value: JSONObject): String {
    // Works on a copy, so the caller's object keeps its date fields.
    val clone = JSONObject(value.toString())
    listOf("soldAt", "createdAt", "businessDate", "businessTime", "businessTimezone")
        .forEach(clone::remove)
    return saleIntentCanonical(clone)
}

fun automaticPixProvider(provider: String): Boolean =
    provider == "mercadopago" || provider == "mercado_pago" ||
        provider == "pagbank" || provider == "pagseguro" || provider == "stone"
