/*
 * Creates a staff member on the server from form input and keeps the returned record in the local
 * database. createStaff reads the saved login session for the token and account type and builds a
 * request with trimmed name and contact. It sends the request with a Bearer header, then checks
 * the HTTP status, the body, the success flag and the returned id in that order. Only after all of
 * these pass does it map the server data into a StudentEntity with userType STAFF, save it through
 * StudentDao and return it. Every problem, thrown exceptions included, comes back as a failed
 * Result.
 */
package com.garvalin.chatbfaceattendance.data.repository

import android.content.Context
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.local.StudentDao
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.data.network.importusers.CreateStaffCompensationProfile
import com.garvalin.chatbfaceattendance.data.network.importusers.CreateStaffEmploymentProfile
import com.garvalin.chatbfaceattendance.data.network.importusers.CreateStaffRequest
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUsersApi
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUsersApiClient

class CreateStaffRepository(
    context: Context,
    private val studentDao: StudentDao,
    private val sessionManager: SecureSessionManager
) {
    /**
     * Hands the application context, not the caller's context, to the API client factory.
     */
    private val api: ImportUsersApi = ImportUsersApiClient.getApi(context.applicationContext)

    suspend fun createStaff(
        name: String,
        phoneNumber: String,
        checkInTime: String,
        checkOutTime: String,
        workingDays: List<String>,
        monthlySalary: Double
    ): Result<StudentEntity> {
        return try {
            // A return inside the try leaves createStaff directly with a failed Result, so no
            // request is built without a session.
            val session = sessionManager.getSession()
                ?: return Result.failure(IllegalStateException("Login session not found."))

            // A blank token or account type stops the call before any network traffic; userId is
            // not checked.
            if (session.token.isBlank() || session.accountTypeId.isBlank()) {
                return Result.failure(IllegalStateException("Login session is incomplete."))
            }

            val request = CreateStaffRequest(
                userId = session.userId,
                accountTypeId = session.accountTypeId,
                name = name.trim(),
                contact = phoneNumber.trim(),
                employmentProfile = CreateStaffEmploymentProfile(
                    workingDays = workingDays,
                    workingStartTime = checkInTime,
                    workingEndTime = checkOutTime
                ),
                compensationProfile = CreateStaffCompensationProfile(
                    salaryAmount = monthlySalary
                )
            )

            // The raw token gets a prefix, so a token abc is sent as Bearer abc.
            val response = api.createStaff(
                authorization = "Bearer ${session.token}",
                request = request
            )

            if (!response.isSuccessful) {
                return Result.failure(
                    IllegalStateException("Unable to create staff. HTTP ${response.code()}")
                )
            }

            val body = response.body()
                ?: return Result.failure(IllegalStateException("Create staff returned an empty response."))

            // Only an explicit true passes; a missing success flag counts as failure, and the
            // server message is used when present.
            if (body.success != true) {
                return Result.failure(
                    IllegalStateException(body.message ?: "Unable to create staff.")
                )
            }

            val staffData = body.staffData
                ?: return Result.failure(IllegalStateException("Created staff details were not returned."))

            // The id is trimmed and must not be blank, since it becomes the local row's key.
            val backendId = staffData._id?.trim().orEmpty()
            if (backendId.isBlank()) {
                return Result.failure(IllegalStateException("Created staff ID is missing."))
            }

            // Server values win, but a blank server name or contact falls back to the trimmed
            // input, and other missing fields become empty strings. branchIds joins distinct
            // non-blank ids. branchNames takes each branch's name, or else its code. For example,
            // branches {name North} and {name blank, code B2} give North, B2.
            val createdStaff = StudentEntity(
                studentId = backendId,
                name = staffData.name?.trim().orEmpty().ifBlank { name.trim() },
                userType = "STAFF",
                profileImageUrl = staffData.image?.trim().orEmpty(),
                memberCode = staffData.staffCode?.trim().orEmpty(),
                email = staffData.email?.trim().orEmpty(),
                phoneNumber = staffData.contact?.trim().orEmpty().ifBlank { phoneNumber.trim() },
                countryCode = staffData.countryCode?.trim().orEmpty(),
                address = staffData.address?.trim().orEmpty(),
                accountStatus = staffData.status?.trim().orEmpty(),
                branchIds = staffData.branchIds
                    .orEmpty()
                    .mapNotNull { it._id?.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString(", "),
                branchNames = staffData.branchIds
                    .orEmpty()
                    .mapNotNull { branch ->
                        branch.name?.trim()?.takeIf { it.isNotBlank() }
                            ?: branch.code?.trim()?.takeIf { it.isNotBlank() }
                    }
                    .distinct()
                    .joinToString(", "),
                gender = staffData.profile?.gender?.trim().orEmpty(),
                dateOfBirth = staffData.profile?.dateOfBirth?.trim().orEmpty(),
                role = staffData.employmentProfile?.role?.trim().orEmpty(),
                department = staffData.employmentProfile?.department?.trim().orEmpty(),
                designation = staffData.employmentProfile?.designation?.trim().orEmpty()
            )

            // The row is saved only after every check passes. If saving throws, the catch returns
            // a failure even though the server has already created the staff.
            studentDao.saveStudent(createdStaff)
            Result.success(createdStaff)
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }
}
