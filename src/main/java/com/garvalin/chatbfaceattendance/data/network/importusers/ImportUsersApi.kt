/*
 * Declares the Retrofit endpoints for importing and managing people: paged student and staff lists
 * with filters, branch and course lookups, creating students, staff and subscriptions, and fee
 * reporting and payment recording. Every call is a suspend function that returns the raw Response,
 * so callers must check the HTTP status and a possibly null body themselves. The Authorization
 * header value is always passed in explicitly. Most filters default to "all" or an empty string,
 * so callers set only the ones they narrow on.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ImportUsersApi {

    /**
     * Returns one page of students, and page and limit have no defaults. Empty-string defaults are
     * still sent, as empty query values such as division=, so the server decides what an empty
     * filter means.
     */
    @GET("business_website/class_room/provider/get_students")
    suspend fun getStudents(
        @Header("Authorization") authorization: String,
        @Query("accountTypeId") accountTypeId: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("search") search: String = "",
        @Query("sortBy") sortBy: String = "admissionDate",
        @Query("sortOrder") sortOrder: String = "desc",
        @Query("status") status: String = "all",
        @Query("courseStatus") courseStatus: String = "all",
        @Query("biometricSyncStatus") biometricSyncStatus: String = "all",
        @Query("division") division: String = "",
        @Query("branchId") branchId: String = "",
        @Query("courseId") courseId: String = ""
    ): Response<StudentImportResponse>

    /**
     * Works like getStudents for staff, but its default sort is joinedDate descending and it adds
     * department and role filters.
     */
    @GET("hr_payroll/provider/get_staff")
    suspend fun getStaff(
        @Header("Authorization") authorization: String,
        @Query("accountTypeId") accountTypeId: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("search") search: String = "",
        @Query("status") status: String = "all",
        @Query("branchId") branchId: String = "",
        @Query("biometricSyncStatus") biometricSyncStatus: String = "all",
        @Query("department") department: String = "",
        @Query("role") role: String = "",
        @Query("sortBy") sortBy: String = "joinedDate",
        @Query("sortOrder") sortOrder: String = "desc"
    ): Response<StaffImportResponse>

    /**
     * Sends the request as a JSON body through the Gson converter that the client registers.
     */
    @POST("hr_payroll/provider/create_staff")
    suspend fun createStaff(
        @Header("Authorization") authorization: String,
        @Body request: CreateStaffRequest
    ): Response<CreateStaffResponse>

    /**
     * Both branch endpoints return InstituteBranchesResponse. This one asks for student counts by
     * default, and the empty Authorization default is still sent as an empty header value.
     */
    @GET("business_website/class_room/provider/get_institute_branches")
    suspend fun getInstituteBranches(
        @Header("Authorization") authorization: String = "",
        @Query("accountTypeId") accountTypeId: String,
        @Query("status") status: String = "all",
        @Query("includeStudentCount") includeStudentCount: Boolean = true
    ): Response<InstituteBranchesResponse>

    /**
     * Takes the staff branches from the payroll path. It has no count flag, and only its status
     * filter has a default.
     */
    @GET("hr_payroll/provider/get_branches")
    suspend fun getStaffBranches(
        @Header("Authorization") authorization: String = "",
        @Query("accountTypeId") accountTypeId: String,
        @Query("status") status: String = "all"
    ): Response<InstituteBranchesResponse>

    /**
     * By default it asks for page 1 with up to 200 courses, so a catalogue larger than that needs
     * more pages.
     */
    @GET("business_website/class_room/provider/get_courses")
    suspend fun getCourses(
        @Header("Authorization") authorization: String,
        @Query("accountTypeId") accountTypeId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 200,
        @Query("search") search: String = "",
        @Query("status") status: String = "all"
    ): Response<CoursesResponse>

    @POST("business_website/class_room/provider/create_student")
    suspend fun createStudent(
        @Header("Authorization") authorization: String,
        @Body request: CreateStudentRequest
    ): Response<CreateStudentResponse>

    @POST("business_website/class_room/provider/record_subscription_payment")
    suspend fun recordSubscriptionPayment(
        @Header("Authorization") authorization: String,
        @Body request: RecordSubscriptionPaymentRequest
    ): Response<RecordSubscriptionPaymentResponse>

    /**
     * month is required. By default it lists only pending entries, 25 per page starting from page
     * 1.
     */
    @GET("business_website/class_room/provider/get_student_monthly_payment_report")
    suspend fun getStudentMonthlyPaymentReport(
        @Header("Authorization") authorization: String,
        @Query("accountTypeId") accountTypeId: String,
        @Query("month") month: String,
        @Query("status") status: String = "pending",
        @Query("search") search: String = "",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 25,
        @Query("courseId") courseId: String = "",
        @Query("division") division: String = "",
        @Query("branchId") branchId: String = ""
    ): Response<FeeCollectionResponse>

    @POST("business_website/class_room/provider/create_subscription")
    suspend fun createSubscription(
        @Header("Authorization") authorization: String,
        @Body request: CreateSubscriptionRequest
    ): Response<CreateSubscriptionResponse>

    /**
     * Looks up a single subscription by its id within the given account type.
     */
    @GET("business_website/class_room/provider/get_subscription_details")
    suspend fun getSubscriptionDetails(
        @Header("Authorization") authorization: String,
        @Query("accountTypeId") accountTypeId: String,
        @Query("subscriptionId") subscriptionId: String
    ): Response<SubscriptionDetailsResponse>
}
