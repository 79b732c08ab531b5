/*
 * Holds one student record from an import reply as nullable values. Branch, education and
 * biometric details sit in their own nested types.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

import com.google.gson.JsonElement

/**
 * customerId is a raw JsonElement, so any JSON shape under that key is kept as it is, and the
 * caller must inspect it before use.
 */
data class StudentImportItem(
    val _id: String?,
    val customerId: JsonElement? = null,
    val accountTypeId: String?,
    val userId: String?,
    val name: String?,
    val email: String?,
    val division: String?,
    val contact: String?,
    val countryCode: String?,
    val address: String?,
    val image: String?,
    val memberCode: String?,
    val status: String?,
    val branchIds: List<ImportBranch>?,
    val educationProfile: StudentEducationProfile?,
    val biometricProfile: ImportBiometricProfile?,
    val createdAt: String?,
    val updatedAt: String?,
    val courseActiveStatus: String?
)
