package com.cyvilio.android

import com.cyvilio.android.data.CartLine

// Maps a lazy list index to the content type of the cart line at that position.
internal class CartPanelItemsContentType(
    private val contentType: (@ParameterName("item") CartLine) -> Any?,
    private val items: List<CartLine>,
) : (@ParameterName("index") Int) -> Any? {

    /**
     * The index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override operator fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
