/*
 * Callback that asks the view model to load insight data for its captured product.
 */
package com.cyvilio.android

import com.cyvilio.android.data.ProductEntity

internal class ProductInsightRequest(
    private val viewModel: MainViewModel,
    private val product: ProductEntity,
) : () -> Unit {
    override fun invoke() = viewModel.loadProductInsight(product)
}
