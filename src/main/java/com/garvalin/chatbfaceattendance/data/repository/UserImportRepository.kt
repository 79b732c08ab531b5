/*
 * Downloads student and staff records from the import API and stores them as StudentEntity rows
 * through StudentDao, carrying over face enrollment data from rows already stored locally. Each
 * import first checks the saved session, then settles which branch ids to fetch, either from
 * settings or from the branch API. It then pages through every branch until it gets an empty page,
 * a short page, or reaches MAX_PAGES. Before fetching students, it builds a map from student id to
 * course assignments by paging students course by course. Failures come back as Result.failure
 * rather than thrown, and progress is reported through the onProgress callback.
 */
package com.garvalin.chatbfaceattendance.data.repository

import android.content.Context
import android.util.Log
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.data.local.StudentDao
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUserType
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUsersApiClient
import com.garvalin.chatbfaceattendance.data.network.importusers.UserImportResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Students and staff go into the same StudentDao storage and differ only by userType, so both
 * imports read and merge against the whole table.
 */
class UserImportRepository(
    context: Context,
    private val studentDao: StudentDao,
    private val sessionManager: SecureSessionManager
) {
    /**
     * The API client and settings manager are built from the application context, so this
     * repository does not keep the passed Context itself alive.
     */
    private val api = ImportUsersApiClient.getApi(context.applicationContext)
    private val settingsManager = AttendanceSettingsManager(context.applicationContext)

    /**
     * The import fails before any network call if the session, its token or its accountTypeId is
     * missing or blank. It stops at the first failing page, and rows saved from earlier pages stay
     * saved.
     */
    suspend fun importStudents(onProgress: (ImportProgress) -> Unit = {}): Result<UserImportResult> {
        return try {
            val session = sessionManager.getSession()
                ?: return Result.failure(IllegalStateException("Login session not found."))

            if (session.token.isBlank()) {
                return Result.failure(IllegalStateException("Login token is missing."))
            }

            if (session.accountTypeId.isBlank()) {
                return Result.failure(IllegalStateException("Account type ID is missing."))
            }

            onProgress(ImportProgress(ImportUserType.STUDENT, 0, 0, 0, 0, "Loading course assignments..."))
            // The course lookup is limited to 15,000 ms. withTimeoutOrNull yields null on timeout,
            // and the run block turns that into an empty map, so students are still imported with
            // blank course fields that preserveFaceEnrollment can backfill.
            val courseAssignments = withTimeoutOrNull(15_000) {
                loadStudentCourseAssignments(session.accountTypeId, "Bearer ${session.token}")
            } ?: run {
                Log.w(TAG, "Course assignment lookup timed out; importing students without course data")
                emptyMap()
            }
            // This snapshot of stored rows is updated after each save, so an id that comes back
            // again on a later page or branch merges with the row just written rather than with
            // the stale one.
            val existingStudentsById = studentDao.getAllStudentsForStorage()
                .associateBy { it.studentId }
                .toMutableMap()
            // getOrElse with return is a non-local return, so a branch resolution failure ends
            // importStudents with that failure.
            val branchIds = resolveBranchesForImport(
                type = ImportUserType.STUDENT,
                accountTypeId = session.accountTypeId,
                authorization = "Bearer ${session.token}",
                selectedBranchIds = settingsManager.settings.first().studentBranchIds
            ).getOrElse { return Result.failure(it) }

            var totalFetched = 0
            var savedToLocalStorage = 0
            var skipped = 0

            // Counters add up across all branches, so a student listed under two branches is
            // fetched and counted once per branch.
            branchIds.forEach { branchId ->
                var page = 1
                // With MAX_PAGES 500 and 50 per page, at most 25,000 students are read per branch.
                while (page <= MAX_PAGES) {
                    onProgress(ImportProgress(ImportUserType.STUDENT, page, totalFetched, savedToLocalStorage, skipped, "Fetching Students... Page $page"))

                    val response = api.getStudents(
                        authorization = "Bearer ${session.token}",
                        accountTypeId = session.accountTypeId,
                        page = page,
                        limit = STUDENT_PAGE_LIMIT,
                        branchId = branchId
                    )

                    // The error body is cut to 300 characters and goes into both the log and the
                    // failure message.
                    if (!response.isSuccessful) {
                        val errorMessage = response.errorBody()?.string()?.take(300)
                        Log.e(TAG, "Student API failed: HTTP ${response.code()} $errorMessage")
                        return Result.failure(IllegalStateException("Student API failed. HTTP ${response.code()}${errorMessage?.let { ": $it" }.orEmpty()}"))
                    }

                    val body = response.body()
                        ?: return Result.failure(IllegalStateException("Student API returned an empty response."))

                    // success must be exactly true, so a missing flag counts as a failure.
                    if (body.success != true) {
                        return Result.failure(IllegalStateException(body.message ?: "Student import failed."))
                    }

                    val students = body.students.orEmpty()
                    // An empty page ends this branch. This also covers the extra request made when
                    // the total is an exact multiple of the page size.
                    if (students.isEmpty()) {
                        break
                    }

                    totalFetched += students.size

                    // Items with a missing or blank _id are dropped here and counted as skipped.
                    // Every kept entity is then merged with its stored row through
                    // preserveFaceEnrollment.
                    val entities = students.mapNotNull { item ->
                        val studentId = item._id?.trim().orEmpty()
                        if (studentId.isBlank()) return@mapNotNull null

                        val courseAssignment = courseAssignments[studentId]
                        // Branch ids come from the record, trimmed, with blanks and duplicates
                        // removed. For example, [" b1", "b1", null] gives "b1". If none remain,
                        // the branch being imported is used, and the empty no-branch scope ""
                        // gives an empty list.
                        val scopedBranchIds = item.branchIds
                            .orEmpty()
                            .mapNotNull { it._id?.trim() }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .ifEmpty { branchId.trim().takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList() }

                        // Null text fields become "" after trimming, and a blank name becomes
                        // "Unnamed User". branchNames takes each branch's name, or its code when
                        // the name is blank, independently of branchIds.
                        StudentEntity(
                            studentId = studentId,
                            name = item.name?.trim().orEmpty().ifBlank { "Unnamed User" },
                            userType = "STUDENT",
                            profileImageUrl = item.image?.trim().orEmpty(),
                            memberCode = item.memberCode?.trim().orEmpty(),
                            email = item.email?.trim().orEmpty(),
                            phoneNumber = item.contact?.trim().orEmpty(),
                            countryCode = item.countryCode?.trim().orEmpty(),
                            address = item.address?.trim().orEmpty(),
                            accountStatus = item.status?.trim().orEmpty(),
                            courseIds = courseAssignment?.ids.orEmpty(),
                            courseNames = courseAssignment?.names.orEmpty(),
                            branchIds = scopedBranchIds.joinToString(", "),
                            branchNames = item.branchIds
                                .orEmpty()
                                .mapNotNull { it.name?.trim()?.takeIf { name -> name.isNotBlank() } ?: it.code?.trim()?.takeIf { code -> code.isNotBlank() } }
                                .distinct()
                                .joinToString(", "),
                            division = item.division?.trim().orEmpty(),
                            gender = item.educationProfile?.gender?.trim().orEmpty(),
                            dateOfBirth = item.educationProfile?.dateOfBirth?.trim().orEmpty()
                        )
                    }.map { imported -> preserveFaceEnrollment(imported, existingStudentsById[imported.studentId]) }

                    // The DAO is called only for a non-empty batch, and the merge map is refreshed
                    // so later pages see these rows.
                    if (entities.isNotEmpty()) {
                        studentDao.saveStudents(entities)
                        entities.forEach { entity -> existingStudentsById[entity.studentId] = entity }
                        savedToLocalStorage += entities.size
                    }
                    // For example, a page of 50 with 3 blank ids saves 47 and adds 3 to skipped.
                    skipped += students.size - entities.size

                    onProgress(ImportProgress(ImportUserType.STUDENT, page, totalFetched, savedToLocalStorage, skipped, "Students processed"))

                    // A page shorter than the limit is taken as the last one, which saves a
                    // request that would only return empty.
                    if (students.size < STUDENT_PAGE_LIMIT) {
                        break
                    }

                    page++
                }
            }

            Result.success(
                UserImportResult(
                    type = ImportUserType.STUDENT,
                    totalFound = totalFetched,
                    importedCount = savedToLocalStorage,
                    skippedCount = skipped
                )
            )
        } catch (e: Exception) {
            // Any exception from the network, settings or DAO is logged and returned as a failure.
            Log.e(TAG, "Student import failed", e)
            Result.failure(e)
        }
    }

    /**
     * Works like importStudents, with these differences: it has no course lookup, uses pages of
     * 10, reports HTTP failures with the status code only, and returns exceptions without logging
     * them.
     */
    suspend fun importStaff(onProgress: (ImportProgress) -> Unit = {}): Result<UserImportResult> {
        return try {
            val session = sessionManager.getSession()
                ?: return Result.failure(IllegalStateException("Login session not found."))

            if (session.token.isBlank()) {
                return Result.failure(IllegalStateException("Login token is missing."))
            }

            if (session.accountTypeId.isBlank()) {
                return Result.failure(IllegalStateException("Account type ID is missing."))
            }

            // Reads all stored rows, students included, so staff ids are merged against the whole
            // table.
            val existingStaffById = studentDao.getAllStudentsForStorage()
                .associateBy { it.studentId }
                .toMutableMap()
            val branchIds = resolveBranchesForImport(
                type = ImportUserType.STAFF,
                accountTypeId = session.accountTypeId,
                authorization = "Bearer ${session.token}",
                selectedBranchIds = settingsManager.settings.first().staffBranchIds
            ).getOrElse { return Result.failure(it) }

            var totalFetched = 0
            var savedToLocalStorage = 0
            var skipped = 0

            branchIds.forEach { branchId ->
                var page = 1
                // With MAX_PAGES 500 and 10 per page, at most 5,000 staff are read per branch.
                while (page <= MAX_PAGES) {
                    onProgress(ImportProgress(ImportUserType.STAFF, page, totalFetched, savedToLocalStorage, skipped, "Fetching Staff... Page $page"))

                    val response = api.getStaff(
                        authorization = "Bearer ${session.token}",
                        accountTypeId = session.accountTypeId,
                        page = page,
                        limit = STAFF_PAGE_LIMIT,
                        branchId = branchId
                    )

                    if (!response.isSuccessful) {
                        return Result.failure(IllegalStateException("Staff API failed. HTTP ${response.code()}"))
                    }

                    val body = response.body()
                        ?: return Result.failure(IllegalStateException("Staff API returned an empty response."))

                    // As with students, a null success flag is treated as failure.
                    if (body.success != true) {
                        return Result.failure(IllegalStateException(body.message ?: "Staff import failed."))
                    }

                    val staff = body.staff.orEmpty()
                    if (staff.isEmpty()) {
                        break
                    }

                    totalFetched += staff.size

                    // Staff rows map staffCode into memberCode, take gender and birth date from
                    // profile, and fill role, department and designation from
                    // employmentProfile.
                    val entities = staff.mapNotNull { item ->
                        val staffId = item._id?.trim().orEmpty()
                        if (staffId.isBlank()) return@mapNotNull null

                        // Same branch id fallback as for students: the branch being imported, or
                        // an empty list for the "" scope.
                        val scopedBranchIds = item.branchIds
                            .orEmpty()
                            .mapNotNull { it._id?.trim() }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .ifEmpty { branchId.trim().takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList() }

                        StudentEntity(
                            studentId = staffId,
                            name = item.name?.trim().orEmpty().ifBlank { "Unnamed User" },
                            userType = "STAFF",
                            profileImageUrl = item.image?.trim().orEmpty(),
                            memberCode = item.staffCode?.trim().orEmpty(),
                            email = item.email?.trim().orEmpty(),
                            phoneNumber = item.contact?.trim().orEmpty(),
                            countryCode = item.countryCode?.trim().orEmpty(),
                            address = item.address?.trim().orEmpty(),
                            accountStatus = item.status?.trim().orEmpty(),
                            branchIds = scopedBranchIds.joinToString(", "),
                            branchNames = item.branchIds
                                .orEmpty()
                                .mapNotNull { it.name?.trim()?.takeIf { name -> name.isNotBlank() } ?: it.code?.trim()?.takeIf { code -> code.isNotBlank() } }
                                .distinct()
                                .joinToString(", "),
                            gender = item.profile?.gender?.trim().orEmpty(),
                            dateOfBirth = item.profile?.dateOfBirth?.trim().orEmpty(),
                            role = item.employmentProfile?.role?.trim().orEmpty(),
                            department = item.employmentProfile?.department?.trim().orEmpty(),
                            designation = item.employmentProfile?.designation?.trim().orEmpty()
                        )
                    }.map { imported -> preserveFaceEnrollment(imported, existingStaffById[imported.studentId]) }

                    if (entities.isNotEmpty()) {
                        studentDao.saveStudents(entities)
                        entities.forEach { entity -> existingStaffById[entity.studentId] = entity }
                        savedToLocalStorage += entities.size
                    }
                    // Skipped counts staff items dropped for a blank _id.
                    skipped += staff.size - entities.size

                    onProgress(ImportProgress(ImportUserType.STAFF, page, totalFetched, savedToLocalStorage, skipped, "Staff processed"))

                    // The short page check uses STAFF_PAGE_LIMIT, so a page of fewer than 10 ends
                    // this branch.
                    if (staff.size < STAFF_PAGE_LIMIT) {
                        break
                    }

                    page++
                }
            }

            Result.success(
                UserImportResult(
                    type = ImportUserType.STAFF,
                    totalFound = totalFetched,
                    importedCount = savedToLocalStorage,
                    skippedCount = skipped
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Uses the saved branch selection when there is one.
     * - Otherwise, if the account has no branches, a single empty branch scope is used.
     * - If branches exist but none is selected, the import fails and asks for a selection.
     */
    private suspend fun resolveBranchesForImport(
        type: ImportUserType,
        accountTypeId: String,
        authorization: String,
        selectedBranchIds: Set<String>
    ): Result<Set<String>> {
        // A saved selection is used as-is, without checking it against the branches the server
        // returns.
        if (selectedBranchIds.isNotEmpty()) return Result.success(selectedBranchIds)

        // Students and staff check different branch endpoints, and only the institute call passes
        // the extra false argument.
        val branchResponse = when (type) {
            ImportUserType.STUDENT -> api.getInstituteBranches(authorization, accountTypeId, "all", false)
            ImportUserType.STAFF -> api.getStaffBranches(authorization, accountTypeId, "all")
        }

        if (!branchResponse.isSuccessful) {
            return Result.failure(IllegalStateException("Unable to check available ${type.name.lowercase()} branches. HTTP ${branchResponse.code()}"))
        }

        // A missing body or branch list counts as no branches, which leads to the empty-branch
        // scope below.
        val branches = branchResponse.body()?.branches.orEmpty()
            .mapNotNull { it._id?.trim().takeIf { id -> !id.isNullOrBlank() } }
            .toSet()

        if (branches.isEmpty()) {
            // No branches on the account: fetch with an empty branch id.
            return Result.success(setOf(""))
        }

        // For example, STAFF gives the label "Staff".
        val label = type.name.lowercase().replaceFirstChar { it.uppercase() }
        return Result.failure(IllegalStateException("$label branches are available. Please select a branch in Settings before importing."))
    }

    /**
     * Holds one student's course ids and titles, each joined with ", ".
     */
    private data class CourseAssignment(
        val ids: String,
        val names: String
    )

    /**
     * Keeps the stored face fields and createdAt, and sets updatedAt to now. Blank imported course
     * fields fall back to the stored ones, so a failed or timed-out course lookup does not clear
     * them. With no stored row, the imported entity is returned unchanged.
     */
    private fun preserveFaceEnrollment(imported: StudentEntity, existing: StudentEntity?): StudentEntity {
        if (existing == null) return imported
        return imported.copy(
            courseIds = imported.courseIds.ifBlank { existing.courseIds },
            courseNames = imported.courseNames.ifBlank { existing.courseNames },
            faceRegistered = existing.faceRegistered,
            faceImagePath = existing.faceImagePath,
            faceEmbedding = existing.faceEmbedding,
            createdAt = existing.createdAt,
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Reads a single page of up to 200 courses with status "all", then pages the students of each
     * course and groups the course ids and titles per student id.
     */
    private suspend fun loadStudentCourseAssignments(
        accountTypeId: String,
        authorization: String
    ): Map<String, CourseAssignment> {
        return try {
            val coursesResponse = api.getCourses(authorization, accountTypeId, 1, 200, status = "all")

            // A failed course request gives no assignments, and the student import continues
            // without them.
            if (!coursesResponse.isSuccessful) {
                return emptyMap()
            }

            val assignments = mutableMapOf<String, MutableCourseAssignment>()
            val courses = coursesResponse.body()?.courses.orEmpty()

            courses.forEach { course ->
                val courseId = course._id?.trim().orEmpty()
                val courseTitle = course.title?.trim().orEmpty()
                if (courseId.isBlank()) return@forEach

                // Each course is paged on its own, capped at MAX_PAGES. A failed page ends only
                // that course and keeps what was gathered so far.
                var page = 1
                while (page <= MAX_PAGES) {
                    val studentsResponse = api.getStudents(
                        authorization = authorization,
                        accountTypeId = accountTypeId,
                        page = page,
                        limit = STUDENT_PAGE_LIMIT,
                        courseId = courseId
                    )

                    if (!studentsResponse.isSuccessful) {
                        break
                    }

                    val students = studentsResponse.body()?.students.orEmpty()
                    students.forEach { student ->
                        val studentId = student._id?.trim().orEmpty()
                        if (studentId.isBlank()) return@forEach

                        // Sets remove repeats and keep insertion order. For example, a student
                        // found in courses c1 then c2 gets ids "c1, c2". A blank title is left out
                        // of names but its id is still recorded.
                        val assignment = assignments.getOrPut(studentId) { MutableCourseAssignment() }
                        assignment.ids.add(courseId)
                        if (courseTitle.isNotBlank()) {
                            assignment.names.add(courseTitle)
                        }
                    }

                    if (students.size < STUDENT_PAGE_LIMIT) {
                        break
                    }
                    page++
                }
            }

            // Each mutable set pair is joined into the read-only CourseAssignment stored on the
            // entity.
            assignments.mapValues { (_, value) ->
                CourseAssignment(
                    ids = value.ids.joinToString(", "),
                    names = value.names.joinToString(", ")
                )
            }
        } catch (e: Exception) {
            // Any exception gives an empty map, so a broken course lookup never stops the student
            // import.
            Log.w(TAG, "Course assignment lookup failed; continuing without course data", e)
            emptyMap()
        }
    }

    /**
     * Working accumulator used only while grouping courses by student.
     */
    private data class MutableCourseAssignment(
        val ids: MutableSet<String> = mutableSetOf(),
        val names: MutableSet<String> = mutableSetOf()
    )

    companion object {
        /**
         * Log tag used for the student and course lookup messages.
         */
        private const val TAG = "UserImportRepository"
        /**
         * Page size sent for student requests in both the import and the course lookup.
         */
        private const val STUDENT_PAGE_LIMIT = 50
        /**
         * Staff requests use a smaller page size than student requests.
         */
        private const val STAFF_PAGE_LIMIT = 10
        /**
         * Upper bound on pages fetched per branch or per course.
         */
        private const val MAX_PAGES = 500
    }
}
