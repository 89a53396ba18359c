package com.cyvilio.android

internal fun parseMoneyInput(value: String): Double? {
    val text = value.trim()
        .replace("R$", "", ignoreCase = true)
        .filterNot { it.isWhitespace() || it == '\u00A0' }
    // Blank input, or input that is only "R$" and spaces, counts as zero rather than as invalid.
    if (text.isEmpty()) return 0.0
    // The value must start with a digit, so signs, letters and a leading separator all return
    // null.
    if (!text.matches(Regex("[0-9][0-9.,]*"))) return null
    val lastComma = text.lastIndexOf(',')
    val lastDot = text.lastIndexOf('.')
    val decimalIndex = maxOf(lastComma, lastDot)
    val decimalDigits = if (decimalIndex >= 0) text.length - decimalIndex - 1 else 0
    // The last separator is decimal when both kinds appear, or when a single kind is followed by 1-2 digits;
    // otherwise every separator is read as a thousands separator.
    val hasDecimalSeparator = when {
        lastComma >= 0 && lastDot >= 0 -> true
        decimalIndex >= 0 -> decimalDigits in 1..2
        else -> false
    }
    // Example: "1.234,56" gives whole part "1234" and fraction "56", so 1234.56; "1.234" has no
    // decimal part, so 1234.0.
    val wholeText = text.substring(0, if (hasDecimalSeparator) decimalIndex else text.length)
        .filter(Char::isDigit)
    val fractionText = if (hasDecimalSeparator) {
        text.substring(decimalIndex + 1).filter(Char::isDigit)
    } else {
        ""
    }
    val normalized = wholeText + if (fractionText.isNotEmpty()) ".$fractionText" else ""
    val number = normalized.toDoubleOrNull() ?: return null
    // A very long digit string parses to infinity, and any non-finite result becomes null.
    return number.takeIf { it.isFinite() && it >= 0.0 }
}
