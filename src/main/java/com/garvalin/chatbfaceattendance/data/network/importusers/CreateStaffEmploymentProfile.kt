/*
 * Holds one staff member's employment terms as an immutable data-class value.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

/**
 * Only the working days and the start and end times lack defaults, so every caller must pass them;
 * every other field falls back to a preset.
 */
data class CreateStaffEmploymentProfile(
    val joinedDate: String = "",
    val role: String = "",
    val department: String = "",
    val designation: String = "",
    val overtimeAllowed: Boolean = false,
    val workingDays: List<String>,
    val workingStartTime: String,
    val workingEndTime: String,
    val paidLeavesPerMonth: Int = 0,
    val additionalPaidLeavesPerMonth: Int = 0,
    val additionalPaidLeavesPeriod: String = "month",
    val breaks: List<String> = emptyList(),
    val totalBreakMinutes: Int = 0,
    val autoDeductBreaks: Boolean = true,
    val salaryCalculationMode: String = "check_in_out",
)
