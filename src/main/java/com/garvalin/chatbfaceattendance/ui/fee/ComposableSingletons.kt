/*
 * Provides ready-made composable lambdas used as content slots on a fee payments screen: a retry
 * label, an empty placeholder, a white back arrow, a rupee-marked record-payment label and a
 * four-column table header. Each is a val inside nested objects, so it is built once on first
 * access and callers always get the same lambda instance. The lambdas with a RowScope receiver fit
 * button content slots. The header's LazyItemScope receiver lets it be passed directly as a lazy
 * list item.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.chatbfaceattendance.ui.theme.ChatBSurfaceVariant as chatBSurfaceVariant

internal object ComposableSingletons {

    internal object StudentFeeDetailsScreenKt {

        /**
         * The RowScope receiver matches the content type of Material 3 buttons, so this lambda can
         * be passed directly as a Button's content.
         */
        val retryButtonContent: @Composable RowScope.() -> Unit = {
            Text("Retry")
        }

        /**
         * Emits no UI, for slots that need a value but should show nothing.
         */
        val placeholderContent: @Composable () -> Unit = {
            // Intentionally empty
        }

        // ---- DEFAULT CONTENT SLOTS ----

        val backIconContent: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = Color.White
            )
        }

        /**
         * A fixed 10dp spacer separates the bold rupee sign from the label, and the sign is larger
         * (22sp against 17sp).
         */
        val recordPaymentButtonContent: @Composable RowScope.() -> Unit =
            {
                Text(
                    text = "₹",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Record Payment",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
            }

        /**
         * The background is applied before the padding, so the rounded colour fills the whole row
         * and the padding only insets the labels.
         */
        val tableHeaderContent: @Composable LazyItemScope.() -> Unit =
            {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(chatBSurfaceVariant, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weights total 4.35, so Date takes about 31% of the inner width and each
                    // of the other columns about 23%. On 435dp that is 135dp and 100dp each. Date
                    // is start-aligned and the numeric headings are end-aligned.
                    TableHeaderText(
                        "Date",
                        Modifier.weight(1.35f),
                        textAlign = TextAlign.Start
                    )
                    // Amount, Paid and Due have equal weight, so their columns are the same width.
                    TableHeaderText(
                        "Amount",
                        Modifier.weight(1f),
                        textAlign = TextAlign.End
                    )
                    TableHeaderText(
                        "Paid",
                        Modifier.weight(1f),
                        textAlign = TextAlign.End
                    )
                    TableHeaderText(
                        "Due",
                        Modifier.weight(1f),
                        textAlign = TextAlign.End
                    )
                }
            }
    }
}
