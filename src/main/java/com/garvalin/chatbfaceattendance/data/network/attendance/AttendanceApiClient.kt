/*
 * Lazily builds one Retrofit instance that uses the shared OkHttp client and a session manager,
 * caches it, and hands out AttendanceSyncApi proxies. Gson converts request and response bodies.
 */
package com.garvalin.chatbfaceattendance.data.network.attendance

import android.content.Context
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.network.NetworkModule
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object AttendanceApiClient {
    private const val BASE_URL = "https://backend.example/"
    private var authenticatedRetrofit: Retrofit? = null

    fun getApi(context: Context): AttendanceSyncApi {
        // Once the Retrofit is cached, later calls reuse it and ignore the context they pass. Each
        // call still creates a fresh proxy.
        authenticatedRetrofit
            ?.create(AttendanceSyncApi::class.java)
            ?.let { return it }

        return synchronized(this) {
            val appContext = context.applicationContext
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(NetworkModule.getOkHttpClient(context, SecureSessionManager(appContext)))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            authenticatedRetrofit = retrofit
            retrofit.create(AttendanceSyncApi::class.java)
        }
    }
}
