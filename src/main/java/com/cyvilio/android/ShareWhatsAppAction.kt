/*
 * Works like the general PDF share, but passes the extra argument "whatsapp" to QuotePdf.share.
 */
package com.cyvilio.android

import android.content.Context
import androidx.compose.foundation.layout.RowScope

internal class ShareWhatsAppAction(
    private val scope: RowScope,
    private val context: Context,
    private val quote: MobileQuote,
    private val uiState: AppUiState,
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        val result = runCatching {
            QuotePdf.share(
                context,
                quote,
                uiState.companyDetails,
                "whatsapp",
            )
        }

        // Reports any thrown error to the view model, using a WhatsApp-unavailable text when the
        // error has no message.
        result.exceptionOrNull()?.let {
            vm.reportExternalError(it.message ?: "WhatsApp indisponível.")
        }
    }
}
