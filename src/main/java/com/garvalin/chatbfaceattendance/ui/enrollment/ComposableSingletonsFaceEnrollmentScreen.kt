/*
 * Shared composable lambdas supply fixed pieces of the face enrollment UI: two row labels, a
 * storage-full title and message, and a back-arrow icon. None captures outside values, so each is
 * built once as a field, and callers reuse that instance instead of creating new lambdas on every
 * recomposition.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark as chatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey as chatBTextGrey

/**
 * Holds composable lambdas that don't capture any variables but are not compile-time
 * constants.
 */
internal object ComposableSingletonsFaceEnrollmentScreen {

    /**
     * The RowScope receiver lets this fit a Row-based content slot, such as a button's content.
     */
    val allowCameraLabel: @Composable RowScope.() -> Unit = {
        Text("Allow Camera")
    }
    /**
     * The label is always white, whatever the theme's text colour.
     */
    val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK", color = Color.White)
    }
    val storageFullTitle: @Composable () -> Unit = {
        Text(
            text = "Storage Full",
            color = chatBTextDark,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * The two newlines leave a blank line between the sentences.
     */
    val storageFullText: @Composable () -> Unit = {
        Text(
            text = "The local storage limit has been reached.\n\n" +
                "Increase the storage limit or clear local data before registering another face.",
            color = chatBTextGrey
        )
    }
    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = chatBTextDark
        )
    }
}
