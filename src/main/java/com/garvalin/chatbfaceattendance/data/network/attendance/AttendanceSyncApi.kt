/*
 * Declares the Retrofit endpoints for pushing face-recognition attendance batches and pulling
 * attendance records back from the server. All calls are suspend functions that return raw
 * Response wrappers, so callers check the status themselves.
 */
package com.garvalin.chatbfaceattendance.data.network.attendance

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface AttendanceSyncApi {
    /**
     * Callers must supply the Authorization header value themselves on every call.
     */
    @POST("attendance/face_recognition")
    suspend fun syncAttendanceBatch(
        @Header("Authorization") authorization: String,
        @Body request: AttendanceBatchSyncRequest
    ): Response<AttendanceBatchSyncResponse>

    @GET("business_website/class_room/provider/attendance")
    suspend fun getAttendanceByDate(
        @Header("Authorization") authorization: String,
        @Query("accountTypeId") accountTypeId: String,
        @Query("date") date: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100
    ): Response<CloudAttendanceResponse>

    /**
     * Uses the same path as the single-date query and differs only by sending dateFrom and dateTo.
     * Page and limit default to 1 and 100.
     */
    @GET("business_website/class_room/provider/attendance")
    suspend fun getAttendanceByDateRange(
        @Header("Authorization") authorization: String,
        @Query("accountTypeId") accountTypeId: String,
        @Query("dateFrom") dateFrom: String,
        @Query("dateTo") dateTo: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100
    ): Response<CloudAttendanceResponse>
}
