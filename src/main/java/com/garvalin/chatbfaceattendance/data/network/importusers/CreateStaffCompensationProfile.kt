/*
 * Holds compensation settings for a staff profile, with all fields non-null; only salaryAmount has
 * no default, so callers must always supply it.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class CreateStaffCompensationProfile(
    val salaryType: String = "monthly",
    val salaryCalculationMode: String = "calendar_based",
    val salaryAmount: Double,
    val salaryPaymentDayOfMonth: Int = 5,
    val hra: Double = 0.0,
    val otherAllowance: Double = 0.0,
    val pfApplicable: Boolean = false,
    val esiApplicable: Boolean = false,
)
