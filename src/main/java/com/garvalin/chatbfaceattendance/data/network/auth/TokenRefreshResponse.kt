/*
 * Refresh reply body; success, message and accessToken may each be null.
 */
package com.garvalin.chatbfaceattendance.data.network.auth

data class TokenRefreshResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val accessToken: String? = null
)
