/*
 * Carries a new student's education details, nested in the create-student request; only gender is
 * required, and both dates may be null.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class CreateStudentEducationProfile(
    val gender: String,
    val dateOfBirth: String?,
    val admissionDate: String?,
    val emergencyContactName: String = "",
    val emergencyContactPhone: String = "",
    val relationship: String = "",
    val bloodGroup: String = "",
    val guardianName: String = "",
    val guardianPhone: String = "",
    val guardianCountryCode: String = "+91",
    val guardianRelationship: String = "",
    val notes: String = ""
)
