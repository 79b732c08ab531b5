/*
 * Request body for the login call; every field is required and non-null.
 */
package com.garvalin.chatbfaceattendance.data.network.auth

data class LoginRequest(
    val phoneOrEmail: String,
    val countryCode: String,
    val password: String,
    val loginType: String
)
