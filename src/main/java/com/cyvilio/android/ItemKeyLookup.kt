/*
 * Maps a list position to the key the supplied function gives that item.
 */
package com.cyvilio.android

import org.json.JSONObject

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
