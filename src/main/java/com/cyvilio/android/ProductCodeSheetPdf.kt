/*
 * Builds a PDF sheet of active products grouped by category into the app cache, then shares or
 * prints that file. Each product is a card with its image, code, Code 128 barcode, unit and price.
 * The layout state (open page, canvas, column, vertical cursor and current category) lives in
 * locals of create, and the nested helpers drawText, startPage and advanceSlot change it.
 * startPage must run before any drawing, since the canvas is null until a page is open. share and
 * print take the file that create returns.
 */
package com.cyvilio.android

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.util.Base64

import androidx.core.content.FileProvider
import androidx.core.graphics.set

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.cyvilio.android.data.ProductEntity

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ProductCodeSheetPdf {
    /**
     * Runs on the IO dispatcher because loadBitmap may open network connections. Products must be
     * active, and a blank selectedCategory keeps every category, otherwise matching ignores case.
     * They are sorted by lowercased category, then lowercased name. An empty result throws
     * IllegalArgumentException from require.
     */
    suspend fun create(context: Context, products: List<ProductEntity>, selectedCategory: String = ""): File = withContext(Dispatchers.IO) {
        val visibleProducts = products
            .filter { it.active && (selectedCategory.isBlank() || it.category.equals(selectedCategory, true)) }
            .sortedWith(compareBy({ it.category.lowercase() }, { it.name.lowercase() }))
        require(visibleProducts.isNotEmpty()) { "Nenhum produto encontrado nesta categoria." }

        val directory = File(context.cacheDir, "receipts").apply { mkdirs() }
        // Each character outside letters, digits, dot, underscore and hyphen becomes a hyphen,
        // e.g. "Bebidas Frias" gives "Bebidas-Frias". The same category therefore reuses and
        // overwrites the same file name.
        val safeCategory = (selectedCategory.ifBlank { "Todas-categorias" }).replace(Regex("[^A-Za-z0-9._-]"), "-")
        val file = File(directory, "Lista-codigos-$safeCategory.pdf")
        val pdf = PdfDocument()
        // Keyed by image URL, so several products sharing an image reuse the bitmap once it has
        // loaded.
        val imageCache = mutableMapOf<String, Bitmap?>()

        // Page size in PDF points; with two columns and a 12-point gap, cardWidth is (595 - 56 -
        // 12) / 2 = 263.5.
        val pageWidth = 595
        val pageHeight = 842
        val margin = 28f
        val columns = 2
        val gap = 12f
        val cardWidth = (pageWidth - margin * 2 - gap) / columns
        val cardHeight = 112f
        var pageNumber = 0
        var currentPage: PdfDocument.Page? = null
        var canvas: Canvas? = null
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var columnIndex = 0
        var cardX = margin
        // y is the top of the next card row; 102 sits below the 76-point dark header band drawn by
        // startPage.
        var y = 102f
        var currentCategory = ""

        // Text is cut by character count, not measured width. It sets color, size and typeface on
        // the shared paint, so callers that draw shapes afterwards set paint.color again
        // themselves.
        fun drawText(
            text: String,
            x: Float,
            baseline: Float,
            size: Float,
            bold: Boolean = false,
            color: Int = Color.rgb(6, 46, 70),
            maxChars: Int = 46
        ) {
            paint.color = color
            paint.textSize = size
            paint.typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
            canvas?.drawText(text.take(maxChars), x, baseline, paint)
        }

        fun startPage() {
            // The previous page is finished first, because PdfDocument allows only one open page
            // at a time.
            currentPage?.let { pdf.finishPage(it) }
            pageNumber += 1
            currentPage = pdf.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            canvas = currentPage!!.canvas
            paint.color = Color.rgb(6, 46, 70)
            canvas!!.drawRect(0f, 0f, pageWidth.toFloat(), 76f, paint)
            drawText("CYVILIO", margin, 30f, 11f, true, Color.rgb(54, 216, 177))
            drawText("Lista visual de produtos e códigos", margin, 54f, 20f, true, Color.WHITE)
            // Drawn 190 points from the right edge and cut to 26 characters so it stays on the
            // page.
            drawText(selectedCategory.ifBlank { "Todas as categorias" }, pageWidth - 190f, 51f, 11f, true, Color.WHITE, 26)
            columnIndex = 0
            cardX = margin
            y = 102f
            // Clearing currentCategory makes the next product redraw its category header on the
            // new page.
            currentCategory = ""
        }

        // Cards are laid out in two columns; moving past the second column starts a new row.
        fun advanceSlot() {
            if (columnIndex == 0) {
                columnIndex = 1
                cardX = margin + cardWidth + gap
            } else {
                columnIndex = 0
                cardX = margin
                y += cardHeight + 10f
            }
        }

        startPage()
        visibleProducts.forEach { product ->
            // A card that no longer fits starts a new page, where its category's header is drawn again above it.
            if (y + cardHeight > pageHeight - 34f) startPage()
            val category = product.category.ifBlank { "Sem categoria" }
            if (category != currentCategory) {
                // A header must start a full row, so a pending right-column slot is skipped and y
                // moves down 122 points.
                if (columnIndex == 1) advanceSlot()
                // The header and its first card together need 32 + 112 points.
                if (y + 32f + cardHeight > pageHeight - 34f) startPage()
                // The header's 32 points are taken before it is drawn, below the row above.
                y += 32f
                // The label baseline sits 9 points above y, with a 2-point divider from y - 3 to y
                // - 1.
                drawText(category.uppercase(), margin, y - 9f, 10f, true, Color.rgb(0, 143, 106), 54)
                paint.color = Color.rgb(199, 223, 236)
                canvas!!.drawRect(margin, y - 3f, pageWidth - margin, y - 1f, paint)
                currentCategory = category
            }

            // The card is filled in white, then the same rectangle is outlined. The style goes
            // back to FILL because the later rectangles and text expect a filled paint.
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            canvas!!.drawRoundRect(RectF(cardX, y, cardX + cardWidth, y + cardHeight), 10f, 10f, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            paint.color = Color.rgb(199, 223, 236)
            canvas!!.drawRoundRect(RectF(cardX, y, cardX + cardWidth, y + cardHeight), 10f, 10f, paint)
            paint.style = Paint.Style.FILL

            val image = imageCache.getOrPut(product.imageUrl) { loadBitmap(product.imageUrl) }
            // A 66 by 66 point image box at the card's left, with a light background so a missing
            // image still shows a placeholder.
            val imageRect = RectF(cardX + 8f, y + 9f, cardX + 74f, y + 75f)
            paint.color = Color.rgb(234, 245, 255)
            canvas!!.drawRoundRect(imageRect, 8f, 8f, paint)
            // With a null source rectangle the whole bitmap is stretched into the box, without
            // keeping its aspect ratio.
            if (image != null) canvas!!.drawBitmap(image, null, imageRect, paint)

            // Falls back from sku to barcode to the first 14 characters of id.
            val code = product.sku.ifBlank { product.barcode.ifBlank { product.id.take(14) } }
            drawText(product.name, cardX + 82f, y + 24f, 12f, true, maxChars = 29)
            drawText("CÓDIGO INTERNO", cardX + 82f, y + 42f, 7f, true, Color.rgb(84, 114, 134))
            drawText(code, cardX + 82f, y + 60f, 16f, true, Color.rgb(8, 104, 232), 24)

            // Rendered at 360 by 54 pixels, then scaled into a box about 173.5 by 26 points. If
            // encoding throws, no barcode is drawn.
            barcodeBitmap(code, 360, 54)?.let { barcode ->
                canvas!!.drawBitmap(barcode, null, RectF(cardX + 82f, y + 66f, cardX + cardWidth - 8f, y + 92f), paint)
            }
            // For example, priceCents 1990 becomes 19.9 and is formatted in Brazilian reais as R$
            // 19,90.
            drawText("${product.unit} • ${money(product.priceCents)}", cardX + 82f, y + 105f, 8f, color = Color.rgb(84, 114, 134), maxChars = 30)
            advanceSlot()
        }

        // The last open page is only finished here, after the loop.
        currentPage?.let { pdf.finishPage(it) }
        FileOutputStream(file).use(pdf::writeTo)
        pdf.close()
        file
    }

    fun share(context: Context, file: File) {
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the file's directory.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Lista de códigos dos produtos")
            // The read grant lets the receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Enviar lista de códigos"))
    }

    fun print(context: Context, file: File, jobName: String = "Lista de códigos CyviLio") {
        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // The adapter serves the already-built PDF file as it is. onLayout reports document
        // content without a page count, and onWrite copies the whole file.
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes,
                cancellationSignal: CancellationSignal,
                callback: LayoutResultCallback,
                extras: Bundle?
            ) {
                if (cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                    return
                }
                val info = PrintDocumentInfo.Builder(file.name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build()
                // Passing true tells the framework the layout changed, so it always requests a
                // write.
                callback.onLayoutFinished(info, true)
            }

            override fun onWrite(
                pages: Array<PageRange>,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal,
                callback: WriteResultCallback
            ) {
                runCatching {
                    file.inputStream().use { input ->
                        FileOutputStream(destination.fileDescriptor).use { output -> input.copyTo(output) }
                    }
                }.onSuccess {
                    // The write ignores the requested page ranges and reports all pages as
                    // written.
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                }.onFailure { error ->
                    callback.onWriteFailed(error.message)
                }
            }
        }
        // Null attributes let the print dialog start with its own defaults.
        manager.print(jobName, adapter, null)
    }

    /**
     * Data URIs are decoded from the text after "base64,". Only https URLs are fetched, with 3.5 s
     * connect and 5 s read timeouts. Any other source, or any exception, yields null.
     */
    private fun loadBitmap(source: String): Bitmap? = runCatching {
        when {
            source.startsWith("data:image") -> BitmapFactory.decodeByteArray(
                Base64.decode(source.substringAfter("base64,"), Base64.DEFAULT),
                0,
                Base64.decode(source.substringAfter("base64,"), Base64.DEFAULT).size
            )
            source.startsWith("https://") -> {
                val connection = (URL(source).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3500
                    readTimeout = 5000
                }
                connection.inputStream.use(BitmapFactory::decodeStream)
            }
            else -> null
        }
    }.getOrNull()

    /**
     * The code is cut to 40 characters and encoded as Code 128. The bit matrix is then copied
     * pixel by pixel, 360 × 54 = 19,440 writes for the sheet's size.
     */
    private fun barcodeBitmap(code: String, width: Int, height: Int): Bitmap? = runCatching {
        val matrix = MultiFormatWriter().encode(code.take(40), BarcodeFormat.CODE_128, width, height)
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
            for (y in 0 until height) for (x in 0 until width) bitmap[x, y] = if (matrix[x, y]) Color.BLACK else Color.WHITE
        }
    }.getOrNull()

    /**
     * The currency formatter is built on every call, and cents are divided into a Double before
     * formatting.
     */
    private fun money(cents: Long) = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(cents / 100.0)
}
