/*
 * Bundles one month's fee collection report rows with optional summary stats and the total page
 * count.
 */
package com.garvalin.chatbfaceattendance.data.repository

import com.garvalin.chatbfaceattendance.data.network.importusers.FeeCollectionReportItem
import com.garvalin.chatbfaceattendance.data.network.importusers.FeeCollectionStats

data class MonthlyFeeResult(
    val month: String,
    val rows: List<FeeCollectionReportItem>,
    val stats: FeeCollectionStats?,
    val totalPages: Int
)
