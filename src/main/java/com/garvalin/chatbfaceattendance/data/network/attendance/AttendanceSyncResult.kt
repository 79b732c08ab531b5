/*
 * Reports the sync outcome for one attendance record, keyed by its device id.
 */
package com.garvalin.chatbfaceattendance.data.network.attendance

data class AttendanceSyncResult(
    val deviceRecordId: String,
    val serverRecordId: String? = null,
    val status: String,
    val message: String? = null
)
