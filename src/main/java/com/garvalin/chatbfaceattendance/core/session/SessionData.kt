/*
 * The signed-in user's session as AuthRepository builds it from the login reply. token is the
 * access token sent as "Bearer <token>"; NetworkModule replaces it when the server renews it.
 */
package com.garvalin.chatbfaceattendance.core.session

data class SessionData(
    val token: String,
    val accountTypeId: String,
    val tenantOwnerId: String,
    val userId: String,
    val userName: String,
    val businessName: String,
    val loginIdentifier: String
)
