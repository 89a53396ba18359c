/*
 * Default content type for image grid items: null for every image.
 */
package com.cyvilio.android

internal object ImageLibraryDefaultContentType : (ImageLibraryOption) -> Any? {
    override fun invoke(item: ImageLibraryOption): Any? = null
}
