/*
 * Defines a fixed light palette and maps it into a Material 3 color scheme, which BlackholeTheme
 * applies to the composable content it wraps. Screens can use the named colors directly or read
 * them through MaterialTheme.colorScheme.
 */
package com.renlebex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Blue600 = Color(0xFF2563EB)
val Blue50  = Color(0xFFEFF6FF)
val Green600 = Color(0xFF16A34A)
val Red600   = Color(0xFFDC2626)
val Gray50   = Color(0xFFF8FAFF)
val Gray100  = Color(0xFFF3F4F6)
val Gray200  = Color(0xFFE5E7EB)
val Gray400  = Color(0xFF9CA3AF)
val Gray900  = Color(0xFF111827)
/**
 * The page background is an alias of Gray50, so changing Gray50 also changes it.
 */
val PageBg   = Gray50

/**
 * Any color scheme slot not set here keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary          = Blue600,
    onPrimary        = Color.White,
    primaryContainer = Blue50,
    onPrimaryContainer = Blue600,
    background       = PageBg,
    onBackground     = Gray900,
    surface          = Color.White,
    onSurface        = Gray900,
    surfaceVariant   = Gray100,
    onSurfaceVariant = Gray400,
    error            = Red600,
    outline          = Gray200,
)

@Composable
fun BlackholeTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
