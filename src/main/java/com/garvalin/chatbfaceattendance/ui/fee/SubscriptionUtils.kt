/*
 * Display helpers for subscription fee rows.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import android.content.Context
import com.garvalin.chatbfaceattendance.data.network.importusers.SubscriptionFeeItem

object SubscriptionUtils {
    /**
     * The row's payment method, spelled as in paymentMethods when one matches it ignoring case,
     * else as the server sent it; "-" when the row has none.
     */
    fun getPaymentMethodDisplayLabel(
        context: Context,
        row: SubscriptionFeeItem,
        paymentMethods: List<String>
    ): String {
        val method = row.paymentMethod?.trim().orEmpty()
        if (method.isBlank()) return "-"
        return paymentMethods.firstOrNull { it.equals(method, ignoreCase = true) } ?: method
    }
}
