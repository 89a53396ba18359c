/*
 * Holds one recipe ingredient's fields, keeping quantity as text, not a number.
 */
package com.cyvilio.android

internal data class RecipeItemDraft(
    val catalogKey: String,
    val productId: String,
    val name: String,
    val quantity: String,
    val unit: String,
    val notes: String = "",
)
