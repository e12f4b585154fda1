/*
 * Defines two fixed Material color palettes, one light and one dark, and a composable wrapper that
 * picks one of them and passes it to MaterialTheme for the wrapped content.
 */
package eu.elnotia.loguploader.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light scheme: near-black primary on light grey and white backgrounds, with dark text on those
 * backgrounds and surfaces.
 */
private val LightColorPalette = lightColors(
    primary = Color(0xFF252525),
    primaryVariant = Color(0xFF3A3A3A),
    secondary = Color(0xFF868E94),
    background = Color(0xFFF6F6F6),
    surface = Color(0xFFFFFFFF),
    onPrimary = Color.White,
    onSecondary = Color.White,
    onBackground = Color(0xFF252525),
    onSurface = Color(0xFF252525)
)

/**
 * Dark scheme: grey primary on a black background, with light grey text on backgrounds and
 * surfaces.
 */
private val DarkColorPalette = darkColors(
    primary = Color(0xFF868E94),
    primaryVariant = Color(0xFF252525),
    secondary = Color(0xFF3A3A3A),
    background = Color(0xFF000000),
    surface = Color(0xFF252525),
    onPrimary = Color.White,
    onSecondary = Color(0xFFF6F6F6),
    onBackground = Color(0xFFF6F6F6),
    onSurface = Color(0xFFF6F6F6)
)

@Composable
fun LogUploaderTheme(
    darkTheme: Boolean = isSystemInDarkTheme(), // o forzá "true" si querés dark por defecto
    content: @Composable () -> Unit
) {
    // With the default argument, the palette follows the system dark-mode setting; an explicit
    // darkTheme value overrides it.
    val colors = if (darkTheme) DarkColorPalette else LightColorPalette
    MaterialTheme(colors = colors, content = content)
}
