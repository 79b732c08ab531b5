/*
 * Groups personal, qualification and emergency-contact details as nullable fields. Qualification
 * is a list of strings, and every other field is a string.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class StaffProfile(
    val gender: String?,
    val dateOfBirth: String?,
    val bloodGroup: String?,
    val qualification: List<String>?,
    val emergencyContactName: String?,
    val emergencyContactCountryCode: String?,
    val emergencyContactPhone: String?,
    val notes: String?
)
