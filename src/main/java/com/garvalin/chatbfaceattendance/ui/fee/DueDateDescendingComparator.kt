/*
 * Orders fee items by due date, newest first, using parseDateForSorting for each item's date.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import com.garvalin.chatbfaceattendance.data.network.importusers.SubscriptionFeeItem

import kotlin.comparisons.compareValues

private class DueDateDescendingComparator : Comparator<SubscriptionFeeItem> {
    override fun compare(o1: SubscriptionFeeItem, o2: SubscriptionFeeItem): Int {
        val left = parseDateForSorting(o1.dueDate)
        val right = parseDateForSorting(o2.dueDate)
        // Swapping the arguments reverses the order, so 2024-05-01 sorts before 2024-03-01, and
        // any null parse result, which compareValues counts as smallest, goes last.
        return compareValues(right, left)
    }
}
