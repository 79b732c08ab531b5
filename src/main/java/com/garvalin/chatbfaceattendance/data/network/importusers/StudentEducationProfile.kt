/*
 * Groups personal, admission, emergency-contact and guardian details as nullable strings. None has
 * a default, so every value must be passed, even if null.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class StudentEducationProfile(
    val gender: String?,
    val dateOfBirth: String?,
    val admissionDate: String?,
    val emergencyContactName: String?,
    val emergencyContactPhone: String?,
    val relationship: String?,
    val bloodGroup: String?,
    val guardianName: String?,
    val guardianPhone: String?,
    val guardianCountryCode: String?,
    val guardianRelationship: String?,
    val notes: String?
)
