/*
 * Holds one category's display name and how many products fall into it.
 */
package com.cyvilio.android.data

data class ProductCategoryOption(
    val name: String,
    val productCount: Int,
)
