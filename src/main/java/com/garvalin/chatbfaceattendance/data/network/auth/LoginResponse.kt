/*
 * Parsed login reply; any field missing from the JSON stays null.
 */
package com.garvalin.chatbfaceattendance.data.network.auth

data class LoginResponse(
    val message: String? = null,
    val token: String? = null,
    val userData: LoginUserData? = null
)
