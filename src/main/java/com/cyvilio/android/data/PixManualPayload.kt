/*
 * Builds a static Pix payment string offline as a chain of id, length and value fields, ending
 * with a checksum over everything before it. generate assembles the fields from cleaned inputs and
 * falls back to defaults for blanks. clean strips accents and limits text to uppercase letters,
 * digits, space, dot and hyphen at a given length. field prefixes each value with its id and its
 * two-digit UTF-8 byte length, so field("58", "BR") gives 5802BR.
 */
package com.cyvilio.android.data

import java.text.Normalizer
import java.util.Locale

/**
 * Emissão offline mínima do BR Code estático.
 */
object PixManualPayload {
    private fun field(id: String, value: String): String {
        val size = value.toByteArray(Charsets.UTF_8).size.toString().padStart(2, '0')
        return "$id$size$value"
    }

    private fun clean(value: String, max: Int): String {
        val withoutAccents = Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        return withoutAccents.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9 .-]"), "").trim().take(max)
    }

    private fun crc16(payload: String): String {
        var crc = 0xffff
        payload.toByteArray(Charsets.UTF_8).forEach { byte ->
            crc = crc xor ((byte.toInt() and 0xff) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) ((crc shl 1) xor 0x1021) and 0xffff else (crc shl 1) and 0xffff
            }
        }
        return crc.toString(16).uppercase(Locale.ROOT).padStart(4, '0')
    }

    fun generate(
        key: String,
        amountCents: Long,
        merchantName: String,
        city: String,
        txid: String,
    ): String {
        require(key.trim().isNotEmpty()) { "A chave Pix manual ainda não foi sincronizada neste aparelho." }
        val safeName = clean(merchantName, 25).ifBlank { "MEUPDV" }
        val safeCity = clean(city, 15).ifBlank { "SAO PAULO" }
        val safeTxid = clean(txid, 25).ifBlank { "MEUPDV" }
        val merchantAccount = field("00", "BR.GOV.BCB.PIX") + field("01", key.trim()) + field("02", clean("Venda $safeTxid", 50))
        var payload = field("00", "01") + field("26", merchantAccount) + field("52", "0000") + field("53", "986")
        // The amount is left out when it is zero or negative. For example, 1234 cents gives
        // "12.34", encoded as 540512.34.
        if (amountCents > 0) payload += field("54", String.format(Locale.US, "%.2f", amountCents / 100.0))
        // The literal 6304 is the checksum field's id and length. It is part of the CRC input
        // before its four hex digits are appended.
        payload += field("58", "BR") + field("59", safeName) + field("60", safeCity) + field("62", field("05", safeTxid)) + "6304"
        return payload + crc16(payload)
    }
}
