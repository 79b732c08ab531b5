/*
 * Holds fixed Compose content lambdas as object-level values, so each is built once and the same
 * instance is reused wherever it is passed. They capture no state and take no parameters, so every
 * recomposition gets identical content. The set covers a storage-full dialog's title, message and
 * OK label, a round orange icon badge, two action labels for a payment prompt, and a white back
 * arrow.
 */
package com.garvalin.chatbfaceattendance.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey

@Suppress("ClassName")
internal object ComposableSingletonsAttendanceCameraScreen {
    val storageFullTitle: @Composable () -> Unit = {
                    Text("Storage Full", color = ChatBTextDark, fontWeight = FontWeight.Bold)
            }

    /**
     * The embedded blank line splits the message into two paragraphs.
     */
    val storageFullMessage: @Composable () -> Unit = {
                    Text(
                        text = "The local storage limit has been reached.\n\nIncrease the storage limit or clear local data before recording new attendance.",
                        color = ChatBTextGrey,
                    )
            }

    /**
     * The RowScope receiver matches the Material button content slot, which lays its children out
     * in a row.
     */
    val storageFullOkLabel: @Composable RowScope.() -> Unit = {
                    Text("OK", color = Color.White)
            }

    /**
     * A 44dp pale-orange circle with a 22dp icon centred inside it.
     */
    val feeAlertIcon: @Composable () -> Unit = {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(Color(0xFFFFF4E6), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null contentDescription marks the icon as decorative, so screen
                        // readers skip it.
                        Icon(
                            imageVector = Icons.Rounded.Description,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = ChatBOrange,
                        )
                    }
            }

    /**
     * White semibold text versus the grey medium text below separates the primary action from the
     * secondary one, while both share labelLarge.
     */
    val recordPaymentLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        text = "Record Payment",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge,
                    )
            }

    val notNowLabel: @Composable RowScope.() -> Unit = {
                    Text(
                        text = "Not Now",
                        color = ChatBTextGrey,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelLarge,
                    )
            }

    /**
     * Unlike the badge icon, this one has a "Back" description, so screen readers announce it.
     */
    val backArrowIcon: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Back",
                        modifier = Modifier.size(22.dp),
                        tint = Color.White,
                    )
            }
}
