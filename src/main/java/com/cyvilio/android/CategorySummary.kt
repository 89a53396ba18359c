package com.cyvilio.android

/**
 * Holds one category's name, description, color text and active flag.
 */
data class CategorySummary(val id: String, val name: String, val description: String, val color: String, val active: Boolean)
