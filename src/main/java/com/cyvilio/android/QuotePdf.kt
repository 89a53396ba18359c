/*
 * Renders a quote as a one-column A4 PDF (595 by 842 points) and writes it to quotes/<number>.pdf
 * in the app cache. The local line helper draws each row at the left margin and moves a shared y
 * cursor down 19 points. Once the cursor passes 790 it finishes the page and starts the next one.
 * The document is closed in finally, so a failed write still closes it.
 */
package com.cyvilio.android

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import org.json.JSONObject

object QuotePdf {
    /** Writes the quote as an A4 PDF in the cache and returns the file (published by the repository). */
    fun create(context: Context, quote: MobileQuote, company: JSONObject?): File {
        val output = File(File(context.cacheDir, "quotes").apply { mkdirs() }, "${quote.number}.pdf")
        val document = PdfDocument()
        var pageNumber = 1
        var page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f }
        var y = 42f
        // Formats cents with two decimals in the Brazilian locale, so 12345 gives "R$ 123,45".
        fun money(cents: Long) = String.format(Locale.forLanguageTag("pt-BR"), "R$ %.2f", cents / 100.0)
        fun line(text: String, bold: Boolean = false) {
            // The check runs before drawing, so starting from y=42 a page holds 40 rows, the last
            // at 783, before the next row opens a new page.
            if (y > 790f) {
                document.finishPage(page)
                pageNumber += 1
                page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
                y = 42f
            }
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            page.canvas.drawText(text, 44f, y, paint)
            y += 19f
        }
        try {
            company?.optString("name")?.takeIf(String::isNotBlank)?.let { line(it, bold = true) }
            line("${quote.title} ${quote.number}", bold = true)
            if (quote.customerName.isNotBlank()) line("Cliente: ${quote.customerName}")
            if (quote.validUntil.isNotBlank()) line("Válido até ${quote.validUntil}")
            y += 12f
            quote.lines.forEach { item ->
                line("${item.quantity} ${item.product.unit} ${item.product.name} x ${money(item.product.priceCents)} = ${money(item.totalCents)}")
            }
            y += 12f
            line("Total: ${money(quote.totalCents)}", bold = true)
            document.finishPage(page)
            FileOutputStream(output).use(document::writeTo)
        } finally {
            document.close()
        }
        return output
    }
}
