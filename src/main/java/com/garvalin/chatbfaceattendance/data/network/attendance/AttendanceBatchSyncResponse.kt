/*
 * Reply to a batch upload; absent fields default to false, null and an empty list.
 */
package com.garvalin.chatbfaceattendance.data.network.attendance

data class AttendanceBatchSyncResponse(
    val success: Boolean = false,
    val message: String? = null,
    val results: List<AttendanceSyncResult> = emptyList()
)
