/*
 * Builds a statement PDF for a company's rows on the IO dispatcher, then shares it from the
 * caller's context.
 */
package com.cyvilio.android

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareStatement(context: Context, company: String, rows: List<FinanceSummary>, message: MutableState<String>) {
    // Any exception from creating or sharing is stored in message, or empty text if it has none.
    runCatching {
        val pdf = withContext(Dispatchers.IO) { FinanceStatementPdf.create(context, company, rows) }
        FinanceStatementPdf.share(context, pdf)
    }.onFailure { error -> message.value = error.message.orEmpty() }
}
