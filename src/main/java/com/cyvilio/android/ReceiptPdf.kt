/*
 * Renders a receipt's plain text as an A6 PDF (298 by 420 points) at receipts/<saleNumber>.pdf in
 * the cache. Each text line is drawn unwrapped in 8-point monospace, which keeps the text's column
 * spacing. A y cursor moves down 11 points per line and opens a new page once it passes 400.
 */
package com.cyvilio.android

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream

object ReceiptPdf {
    /** Writes the receipt text as an A6 PDF in the cache and returns the file (printed by AndroidReceiptPrinter). */
    fun create(context: Context, receipt: ReceiptSummary): File {
        val output = File(File(context.cacheDir, "receipts").apply { mkdirs() }, "${receipt.saleNumber}.pdf")
        val document = PdfDocument()
        var pageNumber = 1
        var page = document.startPage(PdfDocument.PageInfo.Builder(298, 420, pageNumber).create())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 8f; typeface = Typeface.MONOSPACE }
        var y = 24f
        try {
            receiptPlainText168(receipt, 40).lineSequence().forEach { text ->
                if (y > 400f) {
                    document.finishPage(page)
                    pageNumber += 1
                    page = document.startPage(PdfDocument.PageInfo.Builder(298, 420, pageNumber).create())
                    y = 24f
                }
                page.canvas.drawText(text, 20f, y, paint)
                y += 11f
            }
            document.finishPage(page)
            FileOutputStream(output).use(document::writeTo)
        } finally {
            document.close()
        }
        return output
    }
}
