/*
 * Holds a staff member's personal details as an immutable data-class value.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

/**
 * Every field has a default, so it can be built with no arguments.
 */
data class CreateStaffProfile(
    val gender: String = "",
    val dateOfBirth: String = "",
    val bloodGroup: String = "",
    val qualification: List<String> = emptyList(),
    val emergencyContactName: String = "",
    val emergencyContactCountryCode: String = "+91",
    val emergencyContactPhone: String = "",
    val notes: String = "",
)
