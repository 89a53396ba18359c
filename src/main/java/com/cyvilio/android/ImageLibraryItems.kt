/*
 * Adds one grid item per image and routes key, span, content type and card rendering through
 * index-based adapters that all read the same list.
 */
package com.cyvilio.android

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope

// Adapts a list of images to the index-based grid items API.
@Suppress("NOTHING_TO_INLINE")
internal inline fun LazyGridScope.imageLibraryItems(
    items: List<ImageLibraryOption>,
    noinline key: ((item: ImageLibraryOption) -> Any)? = null,
    noinline span: (LazyGridItemSpanScope.(item: ImageLibraryOption) -> GridItemSpan)? = null,
    noinline contentType: (item: ImageLibraryOption) -> Any? = ImageLibraryDefaultContentType,
    noinline onSelect: (ImageLibraryOption) -> Unit
) {
    // Built once per call and shared by every item, so each index renders from this same list.
    val content = ImageLibraryGridItem(items, onSelect)
    // Key and span stay null when the caller omits them, so the grid uses its own defaults.
    // Content type is always wrapped, giving null per image unless the caller supplies a function.
    items(
        count = items.size,
        key = key?.let { ImageLibraryItemKey(it, items) },
        span = span?.let { ImageLibraryItemSpan(it, items) },
        contentType = ImageLibraryItemContentType(contentType, items)
    ) { index ->
        content(this, index)
    }
}
