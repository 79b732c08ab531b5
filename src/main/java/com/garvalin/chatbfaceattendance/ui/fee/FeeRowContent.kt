/*
 * Renders one row of a lazy fee list as four weighted columns (due date, amount, paid, remaining)
 * inside a rounded, outlined white surface. The class holds the fee list and a Context. Its invoke
 * is called from a lazy list item slot with that row's index. Missing money values are treated as
 * zero before formatting and coloring. A row whose invoice id is not blank can be tapped to open
 * that invoice in a browser through a VIEW intent, and other rows ignore taps.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.chatbfaceattendance.data.network.importusers.SubscriptionFeeItem
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen as chatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBorder as chatBOutline
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark as chatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey as chatBTextGrey

class FeeRowContent(
    private val items: List<SubscriptionFeeItem>,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be in 0 until items.size, otherwise the list lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        // A null paid or amount counts as zero, so the arithmetic and formatting below never see
        // null.
        val paid = item.paidAmount ?: 0.0
        // These feed the remaining fallback: amount 500.0 with paid 200.0 gives 300.0, and paid
        // 650.0 gives 0.0 because of the clamp, while a remainingAmount that is present is used
        // unchanged.
        val amount = item.amount ?: 0.0
        // Falls back to amount minus paid when the remaining amount is not given.
        val remaining = item.remainingAmount ?: (amount - paid).coerceAtLeast(0.0)
        val baseModifier = Modifier.fillMaxWidth()
            .border(1.dp, chatBOutline.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
        // This uses the same blank test as the click handler, so the row is enabled only when a
        // tap would actually launch the intent.
        val hasInvoiceId = !item.invoiceId.isNullOrBlank()
        // The lambda is remembered per item and context, so recomposition reuses it instead of
        // allocating a new one.
        val onRowClick: () -> Unit = remember(item, context) {
            {
                // The id is trimmed so surrounding whitespace does not end up in the URL path.
                val invoiceId = item.invoiceId?.trim() ?: ""
                if (invoiceId.isNotBlank()) {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://dashboard.fees-portal.example/invoice-preview/$invoiceId")
                        )
                    )
                }
            }
        }
        // With enabled false the row takes no clicks and shows no ripple.
        val rowModifier = baseModifier.clickable(enabled = hasInvoiceId, onClick = onRowClick)
        Surface(
            modifier = rowModifier,
            shape = RoundedCornerShape(14.dp),
            color = Color.White,
            shadowElevation = 0.dp
        ) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weights of 1.35, 1, 1 and 1 give the date column about 31 percent of the width
                // (1.35 / 4.35) and each money column about 23 percent.
                Text(
                    text = formatFeeDate(item.dueDate),
                    modifier = Modifier.weight(1.35f),
                    color = chatBTextDark,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = formatMoney(amount),
                    modifier = Modifier.weight(1.0f),
                    color = chatBTextDark,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End
                )
                // Paid is green only when something has been paid, and a zero amount shows grey.
                Text(
                    text = formatMoney(paid),
                    modifier = Modifier.weight(1.0f),
                    color = if (paid > 0.0) chatBGreen else chatBTextGrey,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End
                )
                // An outstanding balance gets a highlight color, while zero remaining falls back
                // to the dark text color.
                Text(
                    text = formatMoney(remaining),
                    modifier = Modifier.weight(1.0f),
                    color = if (remaining > 0.0) Color(0xFFF57C00) else chatBTextDark,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}
