package com.cyvilio.android

import org.json.JSONObject

/**
 * Tipo de conteúdo do item no índice dado, calculado por `contentType`.
 */
internal class GasScreenItemContentType(private val contentType: (JSONObject) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
    /**
     * The index must lie within items; contentType only sees the JSONObject.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
