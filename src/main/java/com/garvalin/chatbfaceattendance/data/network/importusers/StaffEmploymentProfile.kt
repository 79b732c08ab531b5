/*
 * Carries one staff member's employment settings in an import: role, shift, working schedule and
 * monthly paid-leave allowances.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

/**
 * All fields are nullable, so absent values stay null.
 */
data class StaffEmploymentProfile(
    val joinedDate: String?,
    val role: String?,
    val department: String?,
    val designation: String?,
    val shift: String?,
    val overtimeAllowed: Boolean?,
    val workingDays: List<String>?,
    val workingStartTime: String?,
    val workingEndTime: String?,
    val paidLeavesPerMonth: Double?,
    val additionalPaidLeavesPerMonth: Double?,
    val additionalPaidLeavesPeriod: String?,
    val workingHoursPerDay: Double?
)
