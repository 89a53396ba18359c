/*
 * Maps a list position to the content type the supplied function gives that item.
 */
package com.cyvilio.android

import org.json.JSONObject

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
