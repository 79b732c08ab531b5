/*
 * The app's colours, one value each, read by every screen: the brand greens, the page background,
 * the two text tones, the error red and the light border and surface shades.
 */
package com.garvalin.chatbfaceattendance.ui.theme

import androidx.compose.ui.graphics.Color

// The camera draws its native labels in #00A651 to match boxes drawn in this green.
val ChatBGreen = Color(0xFF00A651)
val ChatBDarkGreen = Color(0xFF00703C)
val ChatBLightGreen = Color(0xFFE3F5EA)
val ChatBBackground = Color(0xFFF4F7F5)
val ChatBTextDark = Color(0xFF1B2A22)
val ChatBTextGrey = Color(0xFF6B7A72)
val ChatBError = Color(0xFFD32F2F)
val ChatBBorder = Color(0xFFD7E2DC)
val ChatBSurfaceVariant = Color(0xFFEDF3EF)
