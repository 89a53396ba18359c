/*
 * Adapts the view model's search method to a plain string callback.
 */
package com.cyvilio.android

private class MainViewModelSearchRef(
    private val viewModel: MainViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.search(query)
}
