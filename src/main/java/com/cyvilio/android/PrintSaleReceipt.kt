package com.cyvilio.android

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun print(
    context: Context,
    receipt: ReceiptSummary,
    result: MutableState<String>
) {
    // Failures, cancellation included, are caught and reported through result instead of
    // propagating.
    runCatching {
        AndroidReceiptPrinter.printConfigured(context, receipt)
    }.onSuccess { message ->
        result.value = message
    }.onFailure { error ->
        result.value = error.message ?: "Não foi possível imprimir."
    }
}
