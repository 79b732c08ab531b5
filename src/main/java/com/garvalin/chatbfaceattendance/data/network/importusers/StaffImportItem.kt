/*
 * Represents one imported staff record: identity and contact fields plus nested profile,
 * employment, compensation and branch data.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

/**
 * Every field is nullable, including _id and the nested objects.
 */
data class StaffImportItem(
    val _id: String?,
    val accountTypeId: String?,
    val userId: String?,
    val name: String?,
    val email: String?,
    val contact: String?,
    val countryCode: String?,
    val address: String?,
    val image: String?,
    val staffCode: String?,
    val branchIds: List<ImportBranch>?,
    val status: String?,
    val profile: StaffProfile?,
    val employmentProfile: StaffEmploymentProfile?,
    val compensationProfile: StaffCompensationProfile?,
    val createdAt: String?,
    val updatedAt: String?
)
