/*
 * Builds the OkHttp client under the backend's API clients. A call whose Authorization header is
 * blank gets the session's "Bearer <token>". A 401 renews the access token once through
 * AuthApi.refreshAccessToken (sent on this same client, so it carries the old token), stores the
 * new token in the session and retries the call with it; a refused renewal or a retry that gets
 * 401 again hands the 401 to the caller. The system property chatb.api.url, when set, sends every
 * call to that server instead of the base URL the client was built with.
 */
package com.garvalin.chatbfaceattendance.data.network

import android.content.Context
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.network.auth.LoginApiClient
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object NetworkModule {

    /**
     * Read on every call, so the setting can change while the clients stay cached. The clients'
     * base URLs are host roots, so the path is kept relative to the setting's URL.
     */
    internal val apiUrlSetting = Interceptor { chain ->
        val request = chain.request()
        val apiUrl = System.getProperty("chatb.api.url")?.toHttpUrlOrNull()
            ?: return@Interceptor chain.proceed(request)
        val relative = request.url.encodedPath.removePrefix("/") +
            request.url.encodedQuery?.let { "?$it" }.orEmpty()
        chain.proceed(request.newBuilder().url(apiUrl.resolve(relative)!!).build())
    }

    fun getOkHttpClient(context: Context, sessionManager: SecureSessionManager): OkHttpClient {
        val appContext = context.applicationContext
        return OkHttpClient.Builder()
            .addInterceptor(apiUrlSetting)
            .addInterceptor { chain ->
                val request = chain.request()
                val token = if (request.header("Authorization").isNullOrBlank()) {
                    runBlocking { sessionManager.getSession() }?.token.orEmpty()
                } else {
                    ""
                }
                chain.proceed(
                    if (token.isBlank()) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .authenticator { _, response ->
                // Never renew for the renewal call itself, and only once per call.
                if (response.priorResponse != null ||
                    response.request.url.encodedPath.endsWith("auth/user_reauth")
                ) {
                    return@authenticator null
                }
                runBlocking {
                    val renewal = LoginApiClient.getAuthenticatedApi(appContext).refreshAccessToken()
                    val newToken = renewal.body()?.accessToken?.takeIf { it.isNotBlank() }
                    val session = sessionManager.getSession()
                    if (newToken == null || session == null) return@runBlocking null
                    sessionManager.saveSession(session.copy(token = newToken))
                    response.request.newBuilder().header("Authorization", "Bearer $newToken").build()
                }
            }
            .build()
    }
}
