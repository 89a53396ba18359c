/*
 * Adapts a per-item span function to the index-based form that lazy grids call, by looking each
 * index up in items.
 */
package com.cyvilio.android

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanAt(private val span: (LazyGridItemSpanScope?, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope?, Int) -> GridItemSpan {
    /**
     * An index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope?, index: Int): GridItemSpan = span(scope, items[index])
}
