/*
 * Pairs a code with a success flag and title and detail text.
 */
package com.cyvilio.android

data class ProductScanResult(
    val code: String,
    val success: Boolean,
    val title: String,
    val detail: String
)
