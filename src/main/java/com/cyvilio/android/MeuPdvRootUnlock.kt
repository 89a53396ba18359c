/*
 * Adapts the view model's unlock into a function that takes the entered PIN.
 */
package com.cyvilio.android

internal class MeuPdvRootUnlock(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override operator fun invoke(pin: String) {
        viewModel.unlock(pin)
    }
}
