/*
 * Carries a staff member's pay settings, where every field is nullable, so any value may be absent
 * and readers must handle null.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class StaffCompensationProfile(
    val salaryType: String?,
    val salaryCalculationMode: String?,
    val salaryPaymentDayOfMonth: Int?,
    val salaryAmount: Double?,
    val hra: Double?,
    val otherAllowance: Double?,
    val pfApplicable: Boolean?,
    val esiApplicable: Boolean?
)
