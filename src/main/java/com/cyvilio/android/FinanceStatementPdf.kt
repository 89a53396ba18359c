/*
 * Renders a finance statement for a list of FinanceSummary entries into an A4-sized PDF in the app
 * cache, then hands a finished file to other apps through a share chooser. create keeps one
 * PdfDocument, a mutable current page and a vertical cursor y, all shared with its local line
 * helper, which wraps text and starts new pages as the cursor moves down. share sends the file as
 * a FileProvider content URI.
 */
package com.cyvilio.android

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object FinanceStatementPdf {
    fun create(context: Context, company: String, entries: List<FinanceSummary>): File {
        // The millisecond timestamp in the name keeps successive statements from normally
        // overwriting each other, and mkdirs makes sure the receipts folder exists first.
        val output = File(File(context.cacheDir, "receipts").apply { mkdirs() }, "Extrato-${System.currentTimeMillis()}.pdf")
        val document = PdfDocument()
        var pageNumber = 1
        // 595 by 842 points is A4 at 72 points per inch; the 44-point left margin and 507-point
        // text width leave equal side margins.
        var page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12f }
        var y = 42f
        fun line(text: String, bold: Boolean = false) {
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            var remaining = text
            while (remaining.isNotEmpty()) {
                // The check runs before each wrapped chunk is drawn, so one long text can continue
                // across a page break with y reset to the top margin.
                if (y > 790f) {
                    document.finishPage(page)
                    pageNumber += 1
                    page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
                    y = 42f
                }
                // Break at the last space that still fits the printable width, if any
                var chunk = paint.breakText(remaining, true, 507f, null).coerceAtLeast(1)
                // coerceAtLeast(1) guarantees progress so the loop ends. Example: breakText
                // returns 60 and the last space at or before index 60 is at 57, so 57 characters
                // are drawn. A space at index 0 is ignored, which keeps chunk positive.
                if (chunk < remaining.length) remaining.lastIndexOf(' ', chunk).takeIf { it > 0 }?.let { chunk = it }
                page.canvas.drawText(remaining.take(chunk), 44f, y, paint)
                y += 19f
                // trimStart drops the space the break landed on, so the next line does not start
                // indented.
                remaining = remaining.drop(chunk).trimStart()
            }
        }
        // finally closes the document even when drawing or writing throws, and the exception still
        // reaches the caller.
        try {
            line(company, bold = true)
            line("EXTRATO DE CONTAS / FIADO", bold = true)
            // Only the first entry names the customer. A blank name and an empty list get
            // different fallback labels.
            val label = entries.firstOrNull()?.customerName?.let { if (it.isBlank()) "Cliente não vinculado" else it } ?: "Contas"
            line(label)
            line("Consulta em ${LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))}")
            // Cancelled entries are left out of the totals but are still listed below, with a
            // Cancelada marker.
            val active = entries.filter { !it.isCancelled }
            val total = active.sumOf { it.amountCents }
            val received = active.sumOf { it.paidCents }
            line("Total: ${total.mobileMoney()} | Recebido: ${received.mobileMoney()}")
            line("Saldo: ${active.sumOf { it.remainingCents }.mobileMoney()}", bold = true)
            entries.sortedBy { it.dueAt }.forEach { item ->
                y += 12f
                line("${item.debtType} ${item.documentNumber} - ${item.title}", bold = true)
                line("Parcela ${item.installmentNumber}/${item.installmentCount} | Vencimento ${item.dueAt.mobileDate()}")
                line("Valor ${item.amountCents.mobileMoney()} | Recebido ${item.paidCents.mobileMoney()} | Saldo ${item.remainingCents.mobileMoney()}")
                if (item.isCancelled) line("Cancelada")
                if (item.pendingSync) line("Aguardando confirmação do Host")
            }
            y += 18f
            line("Sem valor fiscal. Saldo conforme a última sincronização do aplicativo.")
            // The last page must be finished before writeTo, which rejects a document with an open
            // page.
            document.finishPage(page)
            FileOutputStream(output).use(document::writeTo)
        } finally {
            document.close()
        }
        return output
    }

    fun share(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Extrato de contas LojaExemplo")
            // Without this flag the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Enviar extrato — WhatsApp ou outro aplicativo"))
    }
}
