/*
 * Pairs an image's sha256 and URL with a product's name, code and category.
 */
package com.cyvilio.android

data class ImageLibraryOption(
    val sha256: String,
    val imageUrl: String,
    val productName: String,
    val productCode: String,
    val category: String
)
