/*
 * Bundles one fee report row with the click callback as a no-argument action for that student's
 * card.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import com.garvalin.chatbfaceattendance.data.network.importusers.FeeCollectionReportItem

// Passes the row's trimmed subscription code on, ignoring rows without one.
internal class FeeStudentClickHandler(
    private val row: FeeCollectionReportItem,
    private val onStudentFeeClick: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val subscriptionCode = row.subscriptionCode?.trim().orEmpty()
        // A null code becomes empty through orEmpty, and a whitespace-only code is empty after
        // trim, so the callback never fires for either.
        if (subscriptionCode.isBlank()) return
        onStudentFeeClick(subscriptionCode)
    }
}
