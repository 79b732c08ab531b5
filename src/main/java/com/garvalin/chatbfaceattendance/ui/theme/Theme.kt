/*
 * Wraps the app's content in a light Material 3 theme built from the ChatB colours, so screens that
 * read MaterialTheme.colorScheme get the same greens and background as those that use the values
 * directly.
 */
package com.garvalin.chatbfaceattendance.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val ChatBColorScheme = lightColorScheme(
    primary = ChatBGreen,
    onPrimary = Color.White,
    primaryContainer = ChatBLightGreen,
    onPrimaryContainer = ChatBDarkGreen,
    secondary = ChatBDarkGreen,
    onSecondary = Color.White,
    background = ChatBBackground,
    onBackground = ChatBTextDark,
    surface = Color.White,
    onSurface = ChatBTextDark,
    surfaceVariant = ChatBSurfaceVariant,
    onSurfaceVariant = ChatBTextGrey,
    outline = ChatBBorder,
    error = ChatBError,
)

@Composable
fun ChatBFaceAttendanceTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ChatBColorScheme, content = content)
}
