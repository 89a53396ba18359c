/*
 * Picks the grid column count: 156 dp cards at 360 dp width fit 2, so a request of 4 gives 2, and
 * a request of 0 means fit.
 */
package com.cyvilio.android

fun productGridColumns(widthDp: Float, requested: Int, fontScale: Float = 1f): Int {
    val normalizedFontScale = fontScale.coerceIn(1f, 2f)
    val cardWidthDp = (148f * normalizedFontScale) + 8f
    val fittingColumns = ((widthDp + 8f) / cardWidthDp).toInt().coerceIn(1, 6)
    return if (requested == 0) fittingColumns else requested.coerceIn(1, 6).coerceAtMost(fittingColumns)
}
