/*
 * Holds the fields sent to create one staff member, along with nested profile, employment and
 * compensation data.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

/**
 * Only userId, accountTypeId, name, contact and the two profiles must be given; the rest default,
 * such as countryCode "+91" and status "active".
 */
data class CreateStaffRequest(
    val userId: String,
    val accountTypeId: String,
    val accountTypeName: List<String> = emptyList(),
    val name: String,
    val staffCode: String = "",
    val email: String = "",
    val contact: String,
    val countryCode: String = "+91",
    val address: String = "",
    val image: String = "",
    val status: String = "active",
    val branchIds: List<String> = emptyList(),
    val profile: CreateStaffProfile = CreateStaffProfile(),
    val employmentProfile: CreateStaffEmploymentProfile,
    val compensationProfile: CreateStaffCompensationProfile
)
