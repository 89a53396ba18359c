/*
 * Room entity for the products table; price and cost are whole cents in Long, while stock is a
 * Double and may be fractional.
 */
package com.cyvilio.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "products")
data class ProductEntity(
    @PrimaryKey val id: String,
    val catalogKey: String,
    val revision: Long,
    val name: String,
    val barcode: String,
    val sku: String,
    val category: String,
    val unit: String,
    val priceCents: Long,
    val costCents: Long,
    val stock: Double,
    val imageUrl: String,
    val active: Boolean,
    val rawJson: String,
)
