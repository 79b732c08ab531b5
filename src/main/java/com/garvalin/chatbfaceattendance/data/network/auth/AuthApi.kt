/*
 * Declares the Retrofit endpoints for signing in and renewing the access token.
 */
package com.garvalin.chatbfaceattendance.data.network.auth

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthApi {

    /**
     * A non-2xx reply makes this call throw, because the body type is not wrapped in Response.
     */
    @POST("login")
    suspend fun login(
        @Body request: LoginRequest
    ): LoginResponse

    /**
     * Refresh access token. No body is sent; the session type goes in a header.
     */
    @POST("auth/user_reauth")
    suspend fun refreshAccessToken(
        @Header("X-Session-Type") sessionType: String = "user"
    ): Response<TokenRefreshResponse>
}
