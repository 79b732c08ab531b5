/*
 * Pairs a title and icon with a click callback for one home action.
 */
package com.garvalin.chatbfaceattendance.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

internal data class HomeAction(
    val title: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
