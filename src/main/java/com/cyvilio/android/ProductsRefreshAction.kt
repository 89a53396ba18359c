package com.cyvilio.android

/**
 * The refresh runs only when the returned lambda is invoked.
 */
private fun refreshProductsAction(viewModel: MainViewModel): () -> Unit = { viewModel.refreshProducts() }
