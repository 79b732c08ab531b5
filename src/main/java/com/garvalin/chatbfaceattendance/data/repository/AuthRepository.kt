/*
 * Signs a user in against the login API, turns the reply into a SessionData stored through the
 * SecureSessionManager, and later rechecks a password by repeating that login with the stored
 * identifier. Failures, including blank input, a missing session or a reply without a token, come
 * back as Result.failure rather than being thrown. logout and getSession pass straight through to
 * the same session manager, so verifyPassword only succeeds after login has saved a session.
 */
package com.garvalin.chatbfaceattendance.data.repository

import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.core.session.SessionData
import com.garvalin.chatbfaceattendance.data.network.auth.LoginApiClient
import com.garvalin.chatbfaceattendance.data.network.auth.LoginRequest

class AuthRepository(
    private val sessionManager: SecureSessionManager
) {
    suspend fun login(phoneOrEmail: String, password: String): Result<SessionData> {
        return try {
            val loginId = phoneOrEmail.trim()
            val loginPassword = password.trim()
            require(loginId.isNotBlank()) { "Enter phone number or email" }
            require(loginPassword.isNotBlank()) { "Enter password" }

            // An identifier containing "@" is sent as an email with an empty country code;
            // anything else, such as "9876543210", is sent as a phone login with "+91".
            val isEmailLogin = loginId.contains("@")
            val response = LoginApiClient.api.login(
                LoginRequest(
                    phoneOrEmail = loginId,
                    countryCode = if (isEmailLogin) "" else "+91",
                    password = loginPassword,
                    loginType = if (isEmailLogin) "email" else "phone"
                )
            )

            val sessionToken = response.token?.trim().orEmpty()
            // A reply without a non-blank token counts as a failure, and its message is used
            // unless it is blank.
            if (sessionToken.isBlank()) {
                error(response.message?.ifBlank { null } ?: "Login failed")
            }

            val userData = response.userData
            val accountTypeId = userData?.accountType?.accountTypeId
            // businessName prefers the user's own non-blank value, then falls back to the account
            // type's, then to empty.
            val session = SessionData(
                token = sessionToken,
                accountTypeId = accountTypeId?.id.orEmpty(),
                tenantOwnerId = accountTypeId?.ownerId.orEmpty(),
                userId = userData?.id.orEmpty(),
                userName = userData?.fullName.orEmpty(),
                businessName = userData?.businessName?.ifBlank { null }
                    ?: accountTypeId?.businessName.orEmpty(),
                loginIdentifier = loginId
            )

            // The session is stored before success is returned, so getSession sees it afterwards.
            sessionManager.saveSession(session)
            Result.success(session)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun verifyPassword(password: String): Result<Unit> {
        return try {
            require(password.isNotBlank()) { "Enter account password" }

            val session = sessionManager.getSession()
                ?: error("Login session not found. Please login again.")
            val loginId = session.loginIdentifier.trim()
            check(loginId.isNotBlank()) {
                "Account login information is unavailable. Please logout and login again."
            }

            val isEmailLogin = loginId.contains("@")
            val response = LoginApiClient.api.login(
                LoginRequest(
                    phoneOrEmail = loginId,
                    countryCode = if (isEmailLogin) "" else "+91",
                    password = password.trim(),
                    loginType = if (isEmailLogin) "email" else "phone"
                )
            )

            // Only the token's presence is checked here; the new token is discarded and the stored
            // session stays unchanged.
            if (response.token?.trim().orEmpty().isBlank()) {
                throw IllegalArgumentException(response.message?.ifBlank { null } ?: "Incorrect password")
            }
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun logout() {
        sessionManager.clearSession()
    }

    suspend fun getSession(): SessionData? {
        return sessionManager.getSession()
    }
}
