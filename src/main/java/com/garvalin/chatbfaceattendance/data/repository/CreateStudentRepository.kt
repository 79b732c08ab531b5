/*
 * Reads a backend id from a JSON value that is either a bare string or an object with an _id
 * field.
 */
/*
 * Registers a new student with the backend, stores them locally, and then tries to subscribe them
 * to a chosen course. Both public calls start by reading the login session through requireSession.
 * Its token is sent as a Bearer header, and its account type and user IDs go into the requests.
 * createStudent posts the student, saves a StudentEntity through the DAO, and then calls
 * createSubscription. If the subscription fails, the saved student is kept and the failure is
 * reported in the returned result. Every call turns thrown exceptions into a failed Result instead
 * of letting them escape.
 */
package com.garvalin.chatbfaceattendance.data.repository

import android.content.Context
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.core.session.SessionData
import com.garvalin.chatbfaceattendance.data.local.StudentDao
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.data.network.importusers.CourseItem
import com.garvalin.chatbfaceattendance.data.network.importusers.CoursePlanDiscount
import com.garvalin.chatbfaceattendance.data.network.importusers.CoursePlanDuration
import com.garvalin.chatbfaceattendance.data.network.importusers.CreateStudentEducationProfile
import com.garvalin.chatbfaceattendance.data.network.importusers.CreateStudentRequest
import com.garvalin.chatbfaceattendance.data.network.importusers.CreateSubscriptionRequest
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUsersApi
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUsersApiClient
import com.garvalin.chatbfaceattendance.data.network.importusers.PaymentFrequencyDuration
import com.garvalin.chatbfaceattendance.data.network.importusers.SelectedSubscriptionPlan
import com.garvalin.chatbfaceattendance.data.network.importusers.SubscriptionNotificationPreferences
import com.google.gson.JsonElement
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private fun JsonElement?.extractBackendId(): String? {
    if (this == null || this.isJsonNull) return null

    return when {
        this.isJsonPrimitive && this.asJsonPrimitive.isString -> this.asString.trim()
        // _id must be a primitive; an object, array or JSON null gives null.
        this.isJsonObject -> this.asJsonObject.get("_id")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
        else -> null
    }
}

/**
 * Needs a session manager that holds a complete login and a DAO where created students are
 * persisted; the context is only used to build the API client.
 */
class CreateStudentRepository(
    context: Context,
    private val studentDao: StudentDao,
    private val sessionManager: SecureSessionManager
) {

    /**
     * Built from the application context, so the client is not tied to the lifetime of the
     * Activity or Service passed in.
     */
    private val api: ImportUsersApi = ImportUsersApiClient.getApi(context.applicationContext)

    /**
     * Returns only courses that createStudent can actually subscribe to; HTTP errors, an empty
     * body and an explicit success=false all become failures.
     */
    suspend fun getCourses(): Result<List<CourseItem>> {
        return try {
            val session = requireSession()

            val response = api.getCourses(
                "Bearer ${session.token}",
                session.accountTypeId
            )

            if (!response.isSuccessful) {
                return Result.failure(
                    IllegalStateException("Unable to load courses. HTTP ${response.code()}")
                )
            }

            val body = response.body()
                ?: return Result.failure(
                    IllegalStateException("Courses API returned an empty response.")
                )

            // Only an explicit false is rejected here; a null success flag still lets the course
            // list through, unlike the create calls below, which require true.
            if (body.success == false) {
                return Result.failure(
                    IllegalStateException(body.message ?: "Unable to load courses.")
                )
            }

            // A course survives only with a nonblank id, a nonblank title and at least one plan
            // with a nonblank id. For example, a course whose plans all have blank ids is dropped,
            // because createSubscription would find no plan for it.
            Result.success(
                body.courses
                    .orEmpty()
                    .filter { course ->
                        !course._id.isNullOrBlank() &&
                                !course.title.isNullOrBlank() &&
                                course.subscriptionPlans.orEmpty().any { plan ->
                                    !plan._id.isNullOrBlank()
                                }
                    }
            )
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Creates the student remotely, caches them locally, then assigns the course. The Result is a
     * failure only if the student itself could not be created or saved; a failed course assignment
     * still yields success with subscriptionCreated set to false.
     */
    suspend fun createStudent(
        name: String,
        gender: String,
        dateOfBirth: LocalDate?,
        phoneNumber: String,
        startDate: LocalDate,
        course: CourseItem,
        localImagePath: String?
    ): Result<CreateStudentResult> {
        return try {
            val session = requireSession()

            // Name and phone are trimmed before sending. The dates use LocalDate.toString, an ISO
            // yyyy-MM-dd text, and the date of birth is sent as null when absent.
            val studentResponse = api.createStudent(
                authorization = "Bearer ${session.token}",
                request = CreateStudentRequest(
                    userId = session.userId,
                    accountTypeId = session.accountTypeId,
                    name = name.trim(),
                    contact = phoneNumber.trim(),
                    educationProfile = CreateStudentEducationProfile(
                        gender,
                        dateOfBirth?.toString(),
                        startDate.toString()
                    )
                )
            )

            if (!studentResponse.isSuccessful) {
                return Result.failure(
                    IllegalStateException(
                        "Unable to create student. HTTP ${studentResponse.code()}"
                    )
                )
            }

            val studentBody = studentResponse.body()
                ?: return Result.failure(
                    IllegalStateException("Create student returned an empty response.")
                )

            // Requires success to be exactly true, so a missing flag counts as failure.
            if (studentBody.success != true) {
                return Result.failure(
                    IllegalStateException(
                        studentBody.message ?: "Unable to create student."
                    )
                )
            }

            val student = studentBody.studentData
                ?: return Result.failure(
                    IllegalStateException("Created student details were not returned.")
                )

            // An id of null or only spaces trims to empty and stops the flow before anything is
            // saved locally.
            val studentId = student._id?.trim().orEmpty()
            if (studentId.isBlank()) {
                return Result.failure(
                    IllegalStateException("Created student ID is missing.")
                )
            }

            // Server values are preferred. Name, contact, gender and date of birth fall back to
            // the caller's inputs when the response leaves them blank. Other absent fields become
            // empty strings, and face registration always starts false.
            val entity = StudentEntity(
                studentId = studentId,
                name = student.name?.trim().orEmpty().ifBlank { name.trim() },
                userType = "STUDENT",
                profileImageUrl = student.image?.trim().orEmpty(),
                memberCode = student.memberCode?.trim().orEmpty(),
                email = student.email?.trim().orEmpty(),
                phoneNumber = student.contact?.trim().orEmpty().ifBlank { phoneNumber.trim() },
                countryCode = student.countryCode?.trim().orEmpty(),
                address = student.address?.trim().orEmpty(),
                accountStatus = student.status?.trim().orEmpty(),
                branchIds = student.branchIds
                    .orEmpty()
                    .mapNotNull { branch -> branch._id?.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString(", "),
                // Prefer the branch name, fall back to its code
                branchNames = student.branchIds
                    .orEmpty()
                    .mapNotNull { branch ->
                        branch.name?.trim()?.takeIf { it.isNotBlank() }
                            ?: branch.code?.trim()?.takeIf { it.isNotBlank() }
                    }
                    .distinct()
                    .joinToString(", "),
                division = student.division?.trim().orEmpty(),
                gender = student.educationProfile?.gender
                    ?.trim()
                    .orEmpty()
                    .ifBlank { gender },
                dateOfBirth = student.educationProfile?.dateOfBirth
                    ?.trim()
                    .orEmpty()
                    .ifBlank { dateOfBirth?.toString().orEmpty() },
                faceRegistered = false,
                faceImagePath = localImagePath
            )

            // This first save happens before the subscription call, so the student stays cached
            // even if course assignment fails afterwards.
            studentDao.saveStudent(entity)

            // Customer ID: student data first, then the response, then the customer record
            val customerId = student.customerId.extractBackendId()?.takeIf { it.isNotBlank() }
                ?: studentBody.customerId.extractBackendId()?.takeIf { it.isNotBlank() }
                ?: studentBody.customerData?._id?.trim().orEmpty()

            // A blank customerId is passed through unchanged; createSubscription then returns a
            // failure, which only downgrades the result message.
            val assignmentResult = createSubscription(
                sessionUserId = session.userId,
                accountTypeId = session.accountTypeId,
                authorization = "Bearer ${session.token}",
                studentId = studentId,
                customerId = customerId,
                phoneNumber = phoneNumber.trim(),
                startDate = startDate,
                course = course
            )

            val assignedEntity =
                if (assignmentResult.isSuccess) {
                    // On success the entity is saved a second time with the same id, now carrying
                    // the course id, course title and a fresh updatedAt timestamp.
                    entity.copy(
                        courseIds = course._id?.trim().orEmpty(),
                        courseNames = course.title?.trim().orEmpty(),
                        updatedAt = System.currentTimeMillis()
                    ).also { studentDao.saveStudent(it) }
                } else {
                    entity
                }

            // The failure text comes from the subscription's exception, so HTTP codes or server
            // messages from createSubscription reach the user here.
            val message =
                if (assignmentResult.isSuccess) {
                    "Student and course added successfully."
                } else {
                    "Student was added, but the course could not be assigned: ${
                        assignmentResult.exceptionOrNull()?.message ?: "Unknown error"
                    }"
                }

            // Callers must check subscriptionCreated and not only the outer Result to know whether
            // the course was attached.
            Result.success(
                CreateStudentResult(
                    assignedEntity,
                    assignmentResult.isSuccess,
                    message
                )
            )
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Builds and posts a subscription for the first usable plan of the course. All problems come
     * back as a failed Result, so createStudent never throws because of this step.
     */
    private suspend fun createSubscription(
        sessionUserId: String,
        accountTypeId: String,
        authorization: String,
        studentId: String,
        customerId: String,
        phoneNumber: String,
        startDate: LocalDate,
        course: CourseItem
    ): Result<Unit> {
        return try {
            if (customerId.isBlank()) {
                return Result.failure(
                    IllegalStateException("Customer ID was not returned by create student.")
                )
            }

            // Uses the same rule as the getCourses filter: the first plan with a nonblank id. A
            // course list from getCourses therefore always has one available.
            val plan = course.subscriptionPlans
                .orEmpty()
                .firstOrNull { !it._id.isNullOrBlank() }
                ?: return Result.failure(
                    IllegalStateException("The selected course has no subscription plan.")
                )

            val duration = plan.duration ?: CoursePlanDuration()
            // A missing value defaults to 1, and zero or negative values are raised to 1. For
            // example, a value of -3 becomes 1.
            val durationValue = (duration.value ?: 1).coerceAtLeast(1)

            // The period starts at midnight on the start date in the device's default time zone.
            // The instants sent below are that local midnight converted to UTC.
            val startZoned = startDate.atStartOfDay(ZoneId.systemDefault())
            // The unit is matched case-insensitively. For example, value 3 with unit "Weeks" gives
            // start plus 3 weeks. A null unit, "month" or any unrecognised unit falls to the month
            // branch.
            val endZoned = when (duration.unit?.lowercase()) {
                "hour", "hours" -> startZoned.plusHours(durationValue.toLong())
                "day", "days" -> startZoned.plusDays(durationValue.toLong())
                "week", "weeks" -> startZoned.plusWeeks(durationValue.toLong())
                "year", "years" -> startZoned.plusYears(durationValue.toLong())
                else -> startZoned.plusMonths(durationValue.toLong())
            }

            // Frequency comes from the plan, then from the course's recurring billing cycle key,
            // and is "monthly" when both are blank or absent.
            val frequency = plan.paymentFrequency?.takeIf { it.isNotBlank() }
                ?: course.billingConfig?.recurringBillingCycle?.key?.takeIf { it.isNotBlank() }
                ?: "monthly"

            // Absent plan values get defaults: price falls back to the course billing amount and
            // then 0.0, billing type to "daily", course type to "offline", and tax, fees and
            // deposit to zero. Registration fee and security deposit are sent both inside the plan
            // and at the top level.
            val response = api.createSubscription(
                authorization = authorization,
                request = CreateSubscriptionRequest(
                    userId = sessionUserId,
                    accountTypeId = accountTypeId,
                    studentId = studentId,
                    customerId = customerId,
                    courseId = course._id.orEmpty(),
                    courseType = course.type.orEmpty().ifBlank { "offline" },
                    paymentFrequency = frequency,
                    paymentFrequencyDuration = PaymentFrequencyDuration(
                        duration = durationValue
                    ),
                    selectedSubscriptionPlan = SelectedSubscriptionPlan(
                        planId = plan._id.orEmpty(),
                        title = plan.title.orEmpty(),
                        billingType = plan.billingType.orEmpty().ifBlank { "daily" },
                        duration = duration,
                        price = plan.price
                            ?: course.billingConfig?.amount
                            ?: 0.0,
                        taxEnabled = plan.taxEnabled ?: false,
                        taxPercentage = plan.taxPercentage ?: 0.0,
                        paymentFrequency = frequency,
                        discount = plan.discount ?: CoursePlanDiscount(),
                        additionalCharges = plan.additionalCharges.orEmpty(),
                        registrationFee = plan.registrationFee ?: 0.0,
                        securityDeposit = plan.securityDeposit ?: 0.0
                    ),
                    startDate = DateTimeFormatter.ISO_INSTANT.format(startZoned.toInstant()),
                    endDate = DateTimeFormatter.ISO_INSTANT.format(endZoned.toInstant()),
                    notificationPreferences =
                        SubscriptionNotificationPreferences(
                            phone = phoneNumber
                        ),
                    registrationFee = plan.registrationFee ?: 0.0,
                    securityDeposit = plan.securityDeposit ?: 0.0
                )
            )

            // The checks mirror createStudent: non-2xx status, a null body and a success flag that
            // is not true each produce a descriptive failure.
            if (!response.isSuccessful) {
                return Result.failure(
                    IllegalStateException(
                        "Course subscription failed. HTTP ${response.code()}"
                    )
                )
            }

            val body = response.body()
                ?: return Result.failure(
                    IllegalStateException("Course subscription returned an empty response.")
                )

            if (body.success != true) {
                return Result.failure(
                    IllegalStateException(
                        body.message ?: "Unable to assign course."
                    )
                )
            }

            Result.success(Unit)
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * A session counts as usable only when token, account type id and user id are all nonblank.
     * Otherwise this throws, and the caller's catch turns the exception into a failed Result
     * before any network call is made.
     */
    private suspend fun requireSession(): SessionData {
        return sessionManager.getSession()?.takeIf { session ->
            session.token.isNotBlank() &&
                    session.accountTypeId.isNotBlank() &&
                    session.userId.isNotBlank()
        } ?: throw IllegalStateException("Login session is incomplete.")
    }
}
