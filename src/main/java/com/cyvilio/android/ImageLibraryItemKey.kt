/*
 * Maps a grid index to the caller's key for the image there.
 */
package com.cyvilio.android

internal class ImageLibraryItemKey(
    private val key: (item: ImageLibraryOption) -> Any,
    private val items: List<ImageLibraryOption>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
