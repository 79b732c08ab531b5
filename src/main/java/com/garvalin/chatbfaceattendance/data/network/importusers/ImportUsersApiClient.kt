/*
 * Lazily builds one shared Retrofit instance on the session-aware OkHttp client with Gson
 * conversion, then hands out ImportUsersApi proxies from it. The overload that takes no context
 * always throws, so every caller must supply a Context.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

import android.content.Context
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.network.NetworkModule
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ImportUsersApiClient {
    private const val BASE_URL = "https://backend.example/"
    /**
     * This stays null until the first call to getApi(context), and after that it is reused for
     * every later call.
     */
    private var authenticatedRetrofit: Retrofit? = null

    fun getApi(context: Context): ImportUsersApi {
        return authenticatedRetrofit?.create(ImportUsersApi::class.java) ?: synchronized(this) {
            // The session manager is built from the application context, while the OkHttp client
            // receives the caller's context.
            val appContext = context.applicationContext
            val secureSessionManager = SecureSessionManager(appContext)
            val client = NetworkModule.getOkHttpClient(context, secureSessionManager)
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            // Caching the instance lets later calls skip building the client and create only a new
            // proxy.
            authenticatedRetrofit = retrofit
            retrofit.create(ImportUsersApi::class.java)
        }
    }

    fun getApi(): ImportUsersApi {
        throw UnsupportedOperationException("Use getApi(context) instead to ensure token refresh is supported.")
    }
}
