package com.cyvilio.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import org.json.JSONObject

// What QuoteCardContent calls: the money helper as an extension leads to the one of
// MobileQuotesScreen.kt, and the commercial text is the text the quotes list shares.
internal fun Long.quoteMoney(): String = quoteMoney(this)

fun MobileQuote.commercialText(): String = shareText

/** A line whose product is no longer an active catalogue entry. */
fun requiredLineMissing(quote: MobileQuote): Boolean = quote.lines.any { !it.product.active }

fun copyText(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Orçamento", text))
}

/** The quote's PDF sent to the printing service; AppUiState.runWithCompany runs it with the company. */
fun MobileQuote.printDocument(): (Context, JSONObject?) -> Unit =
    { context, company -> ProductCodeSheetPdf.print(context, QuotePdf.create(context, this, company), "Orçamento $number") }

/** The quote's PDF offered to the share sheet. */
fun MobileQuote.sendDocument(): (Context, JSONObject?) -> Unit = { context, company -> QuotePdf.share(context, this, company) }

fun AppUiState.runWithCompany(context: Context, document: (Context, JSONObject?) -> Unit) = document(context, companyDetails)
