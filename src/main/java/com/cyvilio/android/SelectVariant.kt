/*
 * Zero-argument callback that builds the product with this variant and index applied through
 * selectVariant, then passes the result to onSelect.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity
import com.cyvilio.android.data.selectVariant

import org.json.JSONObject

class SelectVariant(private val onSelect: (ProductEntity) -> Unit, private val product: ProductEntity, private val variant: JSONObject, private val index: Int) : () -> Unit { override fun invoke() { onSelect(product.selectVariant(variant, index)) } }
