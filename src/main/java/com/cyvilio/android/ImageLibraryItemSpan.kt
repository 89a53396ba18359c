/*
 * Maps a grid index to the span that the caller's lambda gives the image at that index, running
 * the lambda with the grid's span scope as receiver.
 */
package com.cyvilio.android

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ImageLibraryItemSpan(
    private val span: LazyGridItemSpanScope.(item: ImageLibraryOption) -> GridItemSpan,
    private val items: List<ImageLibraryOption>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
