/*
 * Body for creating one student; userId, accountTypeId, name, contact and the education profile
 * are required, while the other fields default to empty values or "+91".
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class CreateStudentRequest(
    val userId: String,
    val accountTypeId: String,
    val accountTypeName: String = "",
    val name: String,
    val memberCode: String = "",
    val contact: String,
    val countryCode: String = "+91",
    val email: String = "",
    val division: String = "",
    val branchIds: List<String> = emptyList(),
    val address: String = "",
    val image: String = "",
    val educationProfile: CreateStudentEducationProfile
)
