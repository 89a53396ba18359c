package cyvilio.stub

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric's phone has no native PDF writer: PdfDocument's natives do nothing there and every page
 * fails with "document is closed!". This shadow stands in for them: the text each page's canvas
 * draws (recorded by Robolectric's legacy canvas) is written out as a plain PDF, one page per page.
 * robolectric.properties registers it for every run, the start command's and the tests'.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private val pages = mutableListOf<Triple<Int, Int, List<ShadowCanvas.TextHistoryEvent>>>()

    @Implementation protected fun nativeCreateDocument(): Long = 1L

    @Implementation protected fun nativeClose(document: Long) = Unit

    /** Keeps the text the page's canvas drew, then finishes it as PdfDocument does. */
    @Implementation protected fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowCanvas>(page.canvas)
        pages += Triple(page.info.pageWidth, page.info.pageHeight, (0 until canvas.textHistoryCount).map(canvas::getDrawnTextEvent))
        Shadow.directlyOn<Unit, PdfDocument>(real, PdfDocument::class.java, "finishPage", ClassParameter.from(PdfDocument.Page::class.java, page))
    }

    @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String) { offsets += pdf.size(); pdf.write("${offsets.size} 0 obj\n$body\nendobj\n".toByteArray(Charsets.ISO_8859_1)) }
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEach { (width, height, texts) ->
            val content = texts.joinToString("\n") { text ->
                val escaped = text.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 ${text.paint.textSize} Tf ${text.x} ${height - text.y} Td ($escaped) Tj ET"
            }
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Resources << /Font << /F1 3 0 R >> >> /Contents ${offsets.size + 2} 0 R >>")
            obj("<< /Length ${content.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$content\nendstream")
        }
        val xref = pdf.size()
        pdf.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        out.write(pdf.toByteArray())
    }

    companion object {
        /**
         * A canvas handle of Robolectric's legacy canvas (which draws nothing natively and records the calls), taken from
         * its own registry, so the page canvas releases it when the page is finished and later pages get their own.
         */
        @JvmStatic @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }
}
