/*
 * Prints a sale receipt through one of three routes picked from stored settings: the Android print
 * framework with a generated PDF, a paired Bluetooth device over an RFCOMM socket, or a raw TCP
 * socket. Settings are kept as a LocalPrinterConfig in private SharedPreferences. printConfigured
 * reloads them on every call, checks the route's target, dispatches, and returns a status message
 * for the user. The Bluetooth and network routes both send the bytes built by escPos and run their
 * blocking I/O on Dispatchers.IO. Validation failures reach the caller as thrown exceptions.
 */
package com.cyvilio.android

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID

object AndroidReceiptPrinter {
    /**
     * load and save must use the same preference file name, so that a saved config is read back.
     */
    private const val PREFS = "receipt_printer_v1"
    val spp: UUID = UUID.fromString("")

    /**
     * Missing keys fall back to defaults: mode system, empty strings and port 9100. A fresh
     * install therefore prints through the system dialog. The elvis operator and orEmpty guard
     * against a stored null.
     */
    fun load(context: Context): LocalPrinterConfig {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return LocalPrinterConfig(
            mode = p.getString("mode", "system") ?: "system",
            bluetoothAddress = p.getString("bluetoothAddress", "").orEmpty(),
            bluetoothName = p.getString("bluetoothName", "").orEmpty(),
            networkHost = p.getString("networkHost", "").orEmpty(),
            networkPort = p.getInt("networkPort", 9100),
        )
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so a
     * load right after save already sees the new values.
     */
    fun save(context: Context, config: LocalPrinterConfig) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("mode", config.mode)
            .putString("bluetoothAddress", config.bluetoothAddress)
            .putString("bluetoothName", config.bluetoothName)
            .putString("networkHost", config.networkHost)
            .putInt("networkPort", config.networkPort)
            .apply()
    }

    fun bluetoothPermissionGranted(context: Context): Boolean {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S). Below that level no
        // runtime grant is needed, so the check returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * The lint suppression relies on the permission check in the first step. Without the grant,
     * the result is an empty list rather than an exception. Each pair is name to address, sorted
     * case-insensitively by name, with a fallback label for devices that have no name.
     */
    @SuppressLint("MissingPermission")
    fun pairedBluetooth(context: Context): List<Pair<String, String>> {
        if (!bluetoothPermissionGranted(context)) return emptyList()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: return emptyList()
        return adapter.bondedDevices
            .map { (it.name ?: "Impressora Bluetooth") to it.address }
            .sortedBy { it.first.lowercase(Locale.ROOT) }
    }

    suspend fun printConfigured(context: Context, receipt: ReceiptSummary): String {
        val config = load(context)
        // Any mode other than bluetooth or network, including system or an unrecognized stored
        // value, goes to the system print dialog.
        return when (config.mode) {
            "bluetooth" -> {
                if (config.bluetoothAddress.isBlank()) throw IllegalArgumentException("Escolha uma impressora Bluetooth pareada.")
                printBluetooth(context, config.bluetoothAddress, receipt)
                "Cupom enviado por Bluetooth para ${config.bluetoothName.ifBlank { config.bluetoothAddress }}."
            }
            "network" -> {
                if (config.networkHost.isBlank()) throw IllegalArgumentException("Informe o IP da impressora.")
                printNetwork(config.networkHost, config.networkPort, receipt)
                "Cupom enviado para ${config.networkHost}:${config.networkPort}."
            }
            else -> {
                systemPrint(context, receipt)
                "Selecione a impressora no serviço do Android."
            }
        }
    }

    fun systemPrint(context: Context, receipt: ReceiptSummary) {
        // The PDF is created once, before the adapter, and reused for every layout and write that
        // the print framework requests.
        val pdf = ReceiptPdf.create(context, receipt)
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback?,
                extras: Bundle?,
            ) {
                if (cancellationSignal?.isCanceled == true) {
                    callback?.onLayoutCancelled()
                } else {
                    // Layout always reports a one-page document. Passing true for the changed flag
                    // makes the framework ask for a fresh write.
                    val info = PrintDocumentInfo.Builder(pdf.name)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1)
                        .build()
                    callback?.onLayoutFinished(info, true)
                }
            }

            override fun onWrite(
                pages: Array<PageRange>?,
                destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback?,
            ) {
                try {
                    if (destination == null) error("Destino de impressão indisponível.")
                    // Closing the AutoCloseOutputStream also closes the destination descriptor.
                    // ALL_PAGES is reported whatever ranges were requested, because the document
                    // has a single page.
                    pdf.inputStream().use { input ->
                        ParcelFileDescriptor.AutoCloseOutputStream(destination).use { output ->
                            input.copyTo(output)
                        }
                    }
                    callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (error: Throwable) {
                    callback?.onWriteFailed(error.message)
                }
            }
        }
        // These are only starting attributes; the user can still change size and color in the
        // print dialog.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .build()
        // The print job is named after the sale number.
        printManager.print("" + receipt.saleNumber, adapter, attributes)
    }

    @SuppressLint("MissingPermission")
    private suspend fun printBluetooth(context: Context, address: String, receipt: ReceiptSummary) {
        withContext(Dispatchers.IO) {
            if (!bluetoothPermissionGranted(context)) {
                throw SecurityException("Autorize Dispositivos próximos para usar a impressora Bluetooth.")
            }
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                ?: error("Bluetooth não disponível neste aparelho.")
            if (!adapter.isEnabled) error("Ative o Bluetooth do aparelho.")
            val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(spp)
            try {
                // Discovery is cancelled before connecting, because an active scan slows down
                // RFCOMM connection attempts.
                adapter.cancelDiscovery()
                socket.connect()
                socket.outputStream.use {
                    it.write(escPos(receipt))
                    it.flush()
                }
            } finally {
                // Close errors are swallowed so they cannot replace an exception thrown earlier by
                // connect or write.
                runCatching { socket.close() }
            }
        }
    }

    private suspend fun printNetwork(host: String, port: Int, receipt: ReceiptSummary) {
        withContext(Dispatchers.IO) {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port.coerceIn(1, 65535)), 5000)
                // soTimeout bounds reads only; the write below is not limited by it.
                socket.soTimeout = 5000
                socket.getOutputStream().use {
                    it.write(escPos(receipt))
                    it.flush()
                }
            }
        }
    }

    internal fun escPos(receipt: ReceiptSummary): ByteArray {
        // The receipt text is laid out at 32 characters per line before it is encoded to bytes.
        val text = "" + receiptPlainText168(receipt, 32) + ""
        return text.toByteArray(Charset.forName(""))
    }

    /**
     * Cents are divided by 100.0, so 1250 is formatted as 12.50 in the currency style of the
     * chosen locale.
     */
    private fun money(cents: Long): String =
        NumberFormat.getCurrencyInstance(Locale.forLanguageTag("")).format(cents / 100.0)

    private fun quantity(value: Double): String {
        // Whole values print without decimals, so 3.0 becomes "3". Other values are formatted and
        // then trimmed of trailing characters.
        return if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.US, "", value).trimEnd('0').trimEnd(*charArrayOf())
    }

}
