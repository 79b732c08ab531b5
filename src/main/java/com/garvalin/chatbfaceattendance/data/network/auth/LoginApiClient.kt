/*
 * Supplies AuthApi instances over two Retrofit setups that share one base URL. The lazily built
 * basic setup uses a plain OkHttp client, so login and token refresh calls go out without
 * NetworkModule's client. The authenticated setup is built on the first getAuthenticatedApi call
 * from NetworkModule's client. It is kept in authenticatedRetrofit for later calls.
 */
package com.garvalin.chatbfaceattendance.data.network.auth

import android.content.Context
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.network.NetworkModule
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object LoginApiClient {
    
    private const val BASE_URL = "https://api.attendance.example/"

    /**
     * Built with only the base-URL setting and default timeouts, so requests carry only what
     * AuthApi sets.
     */
    private val basicClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(NetworkModule.apiUrlSetting)
        .build()

    private val basicRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(basicClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private var authenticatedRetrofit: Retrofit? = null
    
    val api: AuthApi by lazy {
        basicRetrofit.create(AuthApi::class.java)
    }

    val refreshApi: AuthApi by lazy {
        basicRetrofit.create(AuthApi::class.java)
    }
    
    /**
     * Get API client using the OkHttpClient from NetworkModule.
     * The Retrofit instance is built on first call and reused afterwards.
     */
    fun getAuthenticatedApi(context: Context): AuthApi {
        // Once a Retrofit is cached, each call still creates a new AuthApi proxy from it.
        authenticatedRetrofit?.let { return it.create(AuthApi::class.java) }
        return synchronized(this) {
            // Uses the application context, so the cached client does not hold onto an activity.
            val sessionManager = SecureSessionManager(context.applicationContext)
            val authenticatedClient = NetworkModule.getOkHttpClient(context, sessionManager)
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(authenticatedClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            authenticatedRetrofit = retrofit
            retrofit.create(AuthApi::class.java)
        }
    }
}
