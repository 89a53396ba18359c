/*
 * Builds the statement PDF as a file on the IO dispatcher, copies it into the chosen Uri, and
 * deletes the file afterwards even on failure. The outcome is reported through the message state.
 */
package com.cyvilio.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveFinanceStatement(
    context: Context,
    company: String,
    rows: List<FinanceSummary>,
    uri: Uri,
    message: MutableState<String>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            val pdf = FinanceStatementPdf.create(context, company, rows)
            try {
                // A null stream triggers error(), so it lands in onFailure like any other
                // exception.
                context.contentResolver.openOutputStream(uri)?.use { output ->
                    FileInputStream(pdf).use { input -> input.copyTo(output) }
                } ?: error("Não foi possível gravar o PDF.")
            } finally {
                pdf.delete()
            }
        }
    }.onSuccess {
        message.value = "Extrato salvo em PDF."
    }.onFailure {
        message.value = it.message.orEmpty()
    }
}
