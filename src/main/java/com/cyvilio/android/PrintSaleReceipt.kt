/*
 * Runs the configured receipt printer in a coroutine launched on the given scope, then writes
 * either the printer's returned message or the error text into the shared result state.
 */
package com.cyvilio.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The receipt's "print on this phone" button: prints through AndroidReceiptPrinter and shows the outcome in result. */
internal class PrintSaleReceipt(
    private val scope: CoroutineScope,
    private val context: Context,
    private val receipt: ReceiptSummary,
    private val result: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch { print(context, receipt, result) }
    }
}

private suspend fun print(
    context: Context,
    receipt: ReceiptSummary,
    result: MutableState<String>
) {
    // Any throwable from printing becomes a failure. An error with no message shows the fixed
    // Portuguese fallback text instead.
    runCatching {
        AndroidReceiptPrinter.printConfigured(context, receipt)
    }.onSuccess { message ->
        result.value = message
    }.onFailure { error ->
        result.value = error.message ?: "Não foi possível imprimir."
    }
}
