/*
 * Reports whether clearing attendance succeeded and how many records it deleted.
 */
package com.garvalin.chatbfaceattendance.core.storage

data class ClearAttendanceResult(
    val success: Boolean,
    val deletedRecords: Int = 0
)
