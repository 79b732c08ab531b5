/*
 * Carries one fee collection reply, pairing a month's report rows with summary totals and paging
 * details, with defaults for absent fields.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class FeeCollectionResponse(
    val success: Boolean? = false,
    val message: String? = null,
    val month: String? = null,
    val rows: List<FeeCollectionReportItem>? = emptyList(),
    val stats: FeeCollectionStats? = null,
    val pagination: FeeCollectionPagination? = null
)
