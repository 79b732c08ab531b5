/*
 * Renders one lazy-list row's fee card from its index and attaches a click handler for that row.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garvalin.chatbfaceattendance.data.network.importusers.FeeCollectionReportItem

class FeeItemContent(
    private val items: List<FeeCollectionReportItem>,
    private val onStudentFeeClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Keyed on the row and the callback, so recomposition reuses the handler until either one
        // changes.
        val handler = remember(row, onStudentFeeClick) {
            FeeStudentClickHandler(row, onStudentFeeClick)
        }
        FeeStudentCard(row, handler)
    }
}
