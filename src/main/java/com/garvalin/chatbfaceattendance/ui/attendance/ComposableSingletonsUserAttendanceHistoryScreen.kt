/*
 * Supplies three fixed row-scoped arrow glyphs in dark green at 28 sp: two left arrows and one
 * right arrow. Each is held as a single lambda in an object, so the same instance is reused.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.garvalin.chatbfaceattendance.ui.theme.ChatBDarkGreen

internal object ComposableSingletonsUserAttendanceHistoryScreen {
    /**
     * The first two lambdas render identical left arrows. Each can only be invoked where a
     * RowScope receiver is in scope.
     */
    val backArrow: @Composable() RowScope.() -> Unit =
        {
            Text(
                text = "‹",
                color = ChatBDarkGreen,
                fontSize = 28.sp
            )
        }

    val previousDayArrow: @Composable() RowScope.() -> Unit =
        {
            Text(
                text = "‹",
                color = ChatBDarkGreen,
                fontSize = 28.sp
            )
        }

    val nextDayArrow: @Composable() RowScope.() -> Unit =
        {
            Text(
                text = "›",
                color = ChatBDarkGreen,
                fontSize = 28.sp
            )
        }
}
