package com.cyvilio.android

import org.json.JSONObject

/**
 * Chave do item no índice dado, calculada por `key`.
 */
internal class GasScreenItemKey(private val key: (JSONObject) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
    /**
     * The index must lie within items; key only sees the JSONObject.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
