/*
 * Callback that forwards the chosen print target string to the view model.
 */
package com.cyvilio.android

class SelectPrintTarget(private val vm: MainViewModel) : (String) -> Unit { override fun invoke(target: String) { vm.selectPrintTarget(target) } }
