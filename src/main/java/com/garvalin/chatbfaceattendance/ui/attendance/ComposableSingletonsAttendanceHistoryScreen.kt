/*
 * Holds fixed composable content for the attendance history screen. It has a grey clear icon, a
 * plain "Search users" label and a dark green search icon for a search field, plus large dark
 * green arrow glyphs for row-scoped slots.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.garvalin.chatbfaceattendance.ui.theme.ChatBDarkGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey

/**
 * Because this is an object, each val below is built once on first access, and the same lambda
 * instance is reused on every call.
 */
internal object ComposableSingletonsAttendanceHistoryScreen {
    /**
     * The grey Close icon's description gives screen readers a label for clearing the search.
     */
    val clearSearchIcon: @Composable() () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Clear search",
                tint = ChatBTextGrey
            )
        }

    /**
     * The text sets no styling of its own, so it takes the surrounding text style.
     */
    val searchPlaceholder: @Composable() () -> Unit =
        {
            Text(
                text = "Search users"
            )
        }

    /**
     * A null description marks the search icon as decorative, so accessibility services skip it.
     */
    val searchIcon: @Composable() () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                tint = ChatBDarkGreen
            )
        }

    /**
     * The RowScope receiver means these three lambdas can only be invoked inside a Row-scoped
     * slot. This one and the last draw the same left arrow at 28 sp.
     */
    val previousDayArrow: @Composable() RowScope.() -> Unit =
        {
            Text(
                text = "‹",
                fontSize = 28.sp,
                color = ChatBDarkGreen
            )
        }

    val nextDayArrow: @Composable() RowScope.() -> Unit =
        {
            Text(
                text = "›",
                fontSize = 28.sp,
                color = ChatBDarkGreen
            )
        }

    val backArrow: @Composable() RowScope.() -> Unit =
        {
            Text(
                text = "‹",
                fontSize = 28.sp,
                color = ChatBDarkGreen
            )
        }
}
