/*
 * Body of a batch upload: records tagged with account type and device.
 */
package com.garvalin.chatbfaceattendance.data.network.attendance

data class AttendanceBatchSyncRequest(
    val accountTypeId: String,
    val deviceId: String,
    val records: List<AttendanceSyncRecord>
)
