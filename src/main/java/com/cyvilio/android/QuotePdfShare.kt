package com.cyvilio.android

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

/**
 * Shares the quote's PDF. With no target the system chooser opens; "whatsapp" hands it straight
 * to WhatsApp (startActivity throws when it is not installed, and the callers report that).
 */
fun QuotePdf.share(context: Context, quote: MobileQuote, company: JSONObject?, target: String? = null) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", create(context, quote, company))
    val intent = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TEXT, quote.shareText).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (target == "whatsapp") intent.setPackage("com.whatsapp")
    context.startActivity(if (target == null) Intent.createChooser(intent, "Enviar orçamento") else intent)
}

/** Copies the quote's PDF to Downloads and returns where it went. */
fun QuotePdf.saveToDownloads(context: Context, quote: MobileQuote, company: JSONObject?): String {
    val pdf = create(context, quote, company)
    // Before Android 10 there is no Downloads collection; the app's own Downloads folder needs no permission.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return pdf.copyTo(File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), pdf.name), overwrite = true).path
    }
    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, pdf.name)
        put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
    }
    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: error("Não foi possível salvar o PDF.")
    context.contentResolver.openOutputStream(uri)?.use { output -> pdf.inputStream().use { it.copyTo(output) } } ?: error("Não foi possível salvar o PDF.")
    return "${Environment.DIRECTORY_DOWNLOADS}/${pdf.name}"
}
