/*
 * Opens a quote's public URL with a view intent, catching any exception from launching it so the
 * click reports an error instead of throwing.
 */
package com.cyvilio.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

internal class OpenPublicLinkAction(
    private val scope: ColumnScope,
    private val context: Context,
    private val quote: MobileQuote,
    private val vm: MainViewModel,
) : () -> Unit {
    override fun invoke() {
        val result = runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(quote.publicUrl)),
            )
        }

        // A failure without a message is reported with a fixed fallback text.
        result.exceptionOrNull()?.let {
            vm.reportExternalError(it.message ?: "Não foi possível abrir o link.")
        }
    }
}
