package com.cyvilio.android

import com.cyvilio.android.data.CartLine

// Maps a lazy list index to the key of the cart line at that position.
internal class CartPanelItemsKey(
    private val key: (@ParameterName("item") CartLine) -> Any,
    private val items: List<CartLine>,
) : (@ParameterName("index") Int) -> Any {

    /**
     * The index must be within items. Keys from key must be unique, since a lazy list rejects
     * duplicates.
     */
    override operator fun invoke(
        index: Int,
    ): Any = key(items[index])
}
