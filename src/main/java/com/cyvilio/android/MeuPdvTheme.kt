/*
 * Holds the app's brand colors and a light Material 3 theme around the screens: the blue becomes
 * primary, the green secondary, and the ink the text color on backgrounds and surfaces.
 */
package com.cyvilio.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The same blues, green and greys the quote screen draws with.
val Ink = Color(0xFF082E46)
val Muted = Color(0xFF597487)
val SoftBlue = Color(0xFFE9F0FA)
val BrandBlue = Color(0xFF0969C6)
val BrandGreen = Color(0xFF008D67)

@Composable
fun MeuPdvTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = BrandBlue, secondary = BrandGreen, onBackground = Ink, onSurface = Ink),
        content = content
    )
}
