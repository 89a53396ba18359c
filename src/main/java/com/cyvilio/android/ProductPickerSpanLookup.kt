/*
 * Turns a per-item grid span function into the index-based form a lazy grid calls. The span runs
 * as an extension of the scope it receives. The item is read by index position.
 */
package com.cyvilio.android

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal fun productPickerSpanLookup(
    span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    items: List<Any>,
): (LazyGridItemSpanScope, Int) -> GridItemSpan = { scope, index ->
    span(scope, items[index])
}
