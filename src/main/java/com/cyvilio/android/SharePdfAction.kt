/*
 * Shares a quote's PDF through QuotePdf.share, built with the company details from the UI state.
 * Any thrown error goes to the view model, with a fallback text when the error has no message.
 */
package com.cyvilio.android

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope

internal class SharePdfAction(
    private val scope: ColumnScope,
    private val context: Context,
    private val quote: MobileQuote,
    private val uiState: AppUiState,
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        val result = runCatching {
            QuotePdf.share(context, quote, uiState.companyDetails)
        }

        result.exceptionOrNull()?.let {
            vm.reportExternalError(it.message ?: "Não foi possível compartilhar.")
        }
    }
}
