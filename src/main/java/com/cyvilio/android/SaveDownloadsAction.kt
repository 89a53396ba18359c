/*
 * Saves a quote's PDF, built with the company details from the UI state, through
 * QuotePdf.saveToDownloads. On success it writes a message into local UI state, and on failure it
 * reports to the view model.
 */
package com.cyvilio.android

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

internal class SaveDownloadsAction(
    private val scope: RowScope,
    private val context: Context,
    private val quote: MobileQuote,
    private val uiState: AppUiState,
    private val localMessage: MutableState<String?>,
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        val result = runCatching {
            QuotePdf.saveToDownloads(
                context,
                quote,
                uiState.companyDetails,
            )
        }

        if (result.isSuccess) {
            // Embeds whatever saveToDownloads returned in the message, so a null return would
            // print as "null".
            localMessage.value = "PDF salvo em ${result.getOrNull()}"
        }

        result.exceptionOrNull()?.let {
            vm.reportExternalError(it.message ?: "Não foi possível salvar o PDF.")
        }
    }
}
