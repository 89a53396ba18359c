/*
 * Wraps the view model's refreshProducts call as a no-argument callback to pass to the UI.
 */
package com.cyvilio.android

internal fun refreshProductsAction(viewModel: MainViewModel): () -> Unit = { viewModel.refreshProducts() }
