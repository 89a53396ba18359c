/*
 * When invoked, stores the quote in shared state as the current cancel target.
 */
package com.cyvilio.android

import androidx.compose.runtime.MutableState

private class SetCancelTargetAction(
    private val quote: MobileQuote,
    private val cancelTarget: MutableState<MobileQuote?>,
) : () -> Unit {
    override fun invoke() {
        cancelTarget.value = quote
    }
}
