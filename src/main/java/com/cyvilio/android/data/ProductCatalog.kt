/*
 * Groups products by trimmed category, with blank categories shown as "Sem categoria", and matches
 * products to a chosen category, ignoring letter case.
 */
package com.cyvilio.android.data

fun ProductEntity.catalogCategoryName(): String =
    category.trim().ifBlank { "Sem categoria" }

fun productCategoryOptions(products: List<ProductEntity>): List<ProductCategoryOption> =
    products
        .fold(linkedMapOf<String, Pair<String, Int>>()) { accumulator, product ->
            val name = product.catalogCategoryName()
            val key = name.lowercase()
            val current = accumulator[key]
            // Keeps the first-seen spelling and adds case variants to its count: "Bebidas" then
            // "bebidas" gives one option ("Bebidas", 2).
            accumulator[key] = (current?.first ?: name) to ((current?.second ?: 0) + 1)
            accumulator
        }
        .values
        .map { (name, count) -> ProductCategoryOption(name, count) }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { option -> option.name })

fun ProductEntity.matchesCatalogCategory(selectedCategory: String): Boolean =
    selectedCategory.isBlank() ||
        catalogCategoryName().equals(selectedCategory, ignoreCase = true)
