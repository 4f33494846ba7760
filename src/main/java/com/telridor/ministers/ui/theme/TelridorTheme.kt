/*
 * Wraps app content in MaterialTheme, choosing the dark or light scheme from the system's
 * dark-mode setting. Each scheme sets only primary, onPrimary, secondaryContainer and tertiary, so
 * every other role keeps Material 3's default.
 */
package com.telridor.ministers.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Navy = Color(0xFF1E4D8C)
/**
 * Serves as the tertiary color in both schemes, unchanged between light and dark.
 */
private val Gold = Color(0xFFE0B84C)

private val LightColors = lightColorScheme(
    primary = Navy,
    onPrimary = Color.White,
    secondaryContainer = Color(0xFFDCE6F5),
    tertiary = Gold,
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFA9C7FF),
    onPrimary = Color(0xFF0B2A55),
    secondaryContainer = Color(0xFF2C4366),
    tertiary = Gold,
)

@Composable
fun TelridorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
