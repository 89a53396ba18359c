/*
 * Renders a ReceiptSummary as fixed-width plain receipt text, with money and dates in pt-BR
 * format. receiptPlainText168 writes sections in a fixed order: header, optional customer and
 * delivery fields, a dash rule, item lines, total, payment status and details, then footer notes.
 * Every piece goes through appendWrappedLine, so no output line is longer than the width.
 */
package com.cyvilio.android

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale

fun receiptMoney168(cents: Long): String {
    // Turns cents into a pt-BR currency string, so 1250 prints as 12,50 with the real symbol.
    return NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(cents / 100.0)
}

fun receiptPlainText168(receipt: ReceiptSummary, width: Int = 32): String = buildString {
    appendWrappedLine(width, receipt.companyName)
    appendWrappedLine(width, receipt.deliveryTitle.ifBlank { "COMPROVANTE DE VENDA" })
    appendWrappedLine(width, "Pedido: ${receipt.saleNumber}")
    appendWrappedLine(width, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.forLanguageTag("pt-BR")).format(Date(receipt.createdAt)))
    appendWrappedLine(width, "Caixa: ${receipt.deviceName}")
    appendWrappedLine(width, "Operador: ${receipt.operatorName}")
    if (receipt.customerName.isNotBlank()) appendWrappedLine(width, "Cliente: ${receipt.customerName}")
    if (receipt.customerPhone.isNotBlank()) appendWrappedLine(width, "Tel: ${receipt.customerPhone}")
    if (receipt.customerAddress.isNotBlank()) {
        appendWrappedLine(width, "ENDERECO")
        appendWrappedLine(width, receipt.customerAddress)
    }
    if (receipt.driverName.isNotBlank()) appendWrappedLine(width, "Entregador: ${receipt.driverName}")
    appendWrappedLine(width, "-".repeat(width))
    receipt.lines.forEach { line ->
        appendWrappedLine(width, line.product.name)
        // Whole quantities drop the decimal part, so 2.0 prints as "2" while 1.5 stays "1.5".
        val quantity = if (line.quantity % 1.0 == 0.0) line.quantity.toLong().toString() else line.quantity.toString()
        appendWrappedLine(width, "$quantity ${line.product.unit} x ${receiptMoney168(line.product.priceCents)} = ${receiptMoney168(line.totalCents)}")
    }
    appendWrappedLine(width, "TOTAL ${receiptMoney168(receipt.totalCents)}")
    // unpaid wins over credit, so an unpaid sale with installments still reads COBRAR DO CLIENTE.
    appendWrappedLine(
        width,
        if (receipt.unpaid) {
            "COBRAR DO CLIENTE"
        } else if (receipt.creditInstallments > 0) {
            "PAGAMENTO A PRAZO"
        } else {
            "PAGAMENTO RECEBIDO"
        },
    )
    // Itemised payment details replace the single payment label when any are given.
    if (receipt.paymentDetails.isEmpty()) {
        appendWrappedLine(width, "Forma: ${receipt.paymentLabel}")
    } else {
        receipt.paymentDetails.forEach { detail -> appendWrappedLine(width, detail) }
    }
    if (receipt.creditInstallments > 0) {
        appendWrappedLine(width, "${receipt.creditInstallments}x · Venc. ${receipt.creditDueDate}")
    }
    if (receipt.deliveryNote.isNotBlank()) {
        appendWrappedLine(width, receipt.deliveryNote)
    }
    if (receipt.queuedOffline) {
        appendWrappedLine(width, "Pendente de sincronizacao")
    }
    appendWrappedLine(width, "Documento nao fiscal")
}

// Replaces control characters except newlines, then wraps each line at word boundaries to the given width.
private fun StringBuilder.appendWrappedLine(width: Int, value: String) {
    val clean = value.replace(Regex("[\\p{Cntrl}&&[^\\n]]"), " ")
    clean.split('\n').forEach { line ->
        var remaining = line.trim()
        while (remaining.length > width) {
            // Searches backward from index width for a space. With width 10 and "abc defghijklm",
            // the space at 3 gives "abc"; with no usable space, the line is cut hard at width.
            val cut = remaining.lastIndexOf(' ', width).takeIf { it > 0 } ?: width
            append(remaining.take(cut)).append('\n')
            // trimStart drops the space left at the cut, so the next line does not start with a
            // blank.
            remaining = remaining.drop(cut).trimStart()
        }
        append(remaining).append('\n')
    }
}
