/*
 * Carries the outcome of a staff import: nullable success flag, message and list of
 * StaffImportItem.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class StaffImportResponse(
    val success: Boolean?,
    val message: String?,
    val staff: List<StaffImportItem>?
)
