/*
 * Maps a grid index to the content type of the image at that index.
 */
package com.cyvilio.android

internal class ImageLibraryItemContentType(
    private val contentType: (item: ImageLibraryOption) -> Any?,
    private val items: List<ImageLibraryOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
