/*
 * Result of creating a staff member; every field is nullable, and success defaults to false.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class CreateStaffResponse(
    val success: Boolean? = false,
    val message: String? = null,
    val staffData: StaffImportItem? = null
)
