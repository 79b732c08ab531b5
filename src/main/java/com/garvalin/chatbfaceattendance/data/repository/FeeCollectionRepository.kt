/*
 * Loads monthly fee reports from the import-users API, combines them, caches a month's pending
 * fees and records offline payments. getMonthlyFees walks the paged report until the last page and
 * is the base for the branch-merge, per-student and cache-refresh calls. refreshPendingFeeCache
 * fills two stores from one fetch: an in-memory list with a five-minute lifetime, and per-student
 * totals saved to the local pending-fee table. getCachedStudentPendingFee and
 * getLocalStudentPendingFee read those stores without the network. A recorded payment clears the
 * in-memory cache, so the next refresh fetches again.
 */
package com.garvalin.chatbfaceattendance.data.repository

import android.content.Context
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.local.AppDatabase
import com.garvalin.chatbfaceattendance.data.local.entity.PendingFeeEntity
import com.garvalin.chatbfaceattendance.data.network.importusers.FeeCollectionReportItem
import com.garvalin.chatbfaceattendance.data.network.importusers.FeeCollectionStats
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUsersApiClient
import com.garvalin.chatbfaceattendance.data.network.importusers.RecordSubscriptionPaymentRequest
import com.garvalin.chatbfaceattendance.data.network.importusers.RecordSubscriptionPaymentResponse
import com.garvalin.chatbfaceattendance.data.network.importusers.SubscriptionDetailsResponse

/**
 * Every network call reads the account type from the current session, and all public suspend calls
 * except getLocalStudentPendingFee return failures as Result values rather than throwing.
 */
class FeeCollectionRepository(
    context: Context,
    private val sessionManager: SecureSessionManager,
    private val database: AppDatabase
) {
    /**
     * The application context is kept instead of the one passed in, and it is what every
     * ImportUsersApiClient.getApi call receives.
     */
    private val appContext = context.applicationContext

    /**
     * The month the in-memory pending rows belong to; null means there is no cache.
     * refreshPendingFeeCache sets it, and recordSubscriptionPayment resets it.
     */
    private var cachedPendingMonth: String? = null
    /**
     * The raw report rows from the last pending refresh, one per charge, so a student can appear
     * more than once.
     */
    private var cachedPendingRows: List<FeeCollectionReportItem> = emptyList()
    /**
     * The wall-clock time of the last refresh; 0 marks the cache as never loaded or cleared.
     */
    private var pendingCacheLoadedAt: Long = 0L

    /**
     * 5 × 60 × 1000 = 300,000 ms. A refresh four minutes after the last load reuses the cache,
     * while one five minutes after it fetches again.
     */
    private val pendingCacheValidityMillis = 5 * 60 * 1000L

    /**
     * Fetches every page of the monthly report with the given filters and appends the rows in page
     * order. Blank filter strings are passed through to the API unchanged.
     */
    suspend fun getMonthlyFees(
        month: String,
        status: String = "pending",
        search: String = "",
        courseId: String = "",
        division: String = "",
        branchId: String = ""
    ): Result<MonthlyFeeResult> {
        return try {
            // Only the trimmed month is validated and returned, so " 2024-05 " style input with
            // surrounding spaces is accepted.
            val safeMonth = month.trim()

            if (!isValidMonth(safeMonth)) {
                return Result.failure(
                    IllegalArgumentException("Invalid month. Expected format YYYY-MM.")
                )
            }

            val session = sessionManager.getSession()
                ?: return Result.failure(IllegalStateException("Login session not found."))

            // An account type made only of spaces is not blank-checked after trimming here, unlike
            // the subscription calls below.
            if (session.accountTypeId.isBlank()) {
                return Result.failure(IllegalStateException("Account type ID is missing."))
            }

            val allRows = mutableListOf<FeeCollectionReportItem>()
            // Only the latest non-null stats block from the pages is kept; rows from all pages are
            // kept.
            var stats: FeeCollectionStats? = null
            var currentPage = 1
            // Stays null when no page reports a positive totalPages.
            var totalPages: Int? = null

            while (true) {
                val api = ImportUsersApiClient.getApi(appContext)

                // The current page and the fixed PAGE_LIMIT are sent on every request; the other
                // arguments stay the same across the loop.
                val response = api.getStudentMonthlyPaymentReport(
                    "",
                    accountTypeId = session.accountTypeId,
                    month = safeMonth,
                    status = status,
                    search = search,
                    page = currentPage,
                    limit = PAGE_LIMIT,
                    courseId = courseId,
                    division = division,
                    branchId = branchId
                )

                // Any failing page discards the rows already collected from earlier pages.
                if (!response.isSuccessful) {
                    return Result.failure(
                        IllegalStateException("Fee collection API failed. HTTP ${response.code()}")
                    )
                }

                val body = response.body()
                    ?: return Result.failure(
                        IllegalStateException("Fee collection API returned an empty response.")
                    )

                if (body.success != true) {
                    return Result.failure(
                        IllegalStateException(
                            body.message ?: "Unable to load fee collection."
                        )
                    )
                }

                val rows = body.rows.orEmpty()
                allRows.addAll(rows)

                if (body.stats != null) {
                    stats = body.stats
                }

                // A totalPages of zero or less is treated as absent, so the row-count rules below
                // decide the end instead.
                val pageTotal = body.pagination?.totalPages?.takeIf { it > 0 }
                if (pageTotal != null) {
                    totalPages = pageTotal
                }

                // A server page count wins over row counts. Without one, a page holding fewer than
                // PAGE_LIMIT rows ends the loop. For example, pages of 50, 50 and 12 rows stop
                // after page 3.
                val isLastPage = when {
                    pageTotal != null -> currentPage >= pageTotal
                    rows.isEmpty() -> true
                    rows.size < PAGE_LIMIT -> true
                    else -> false
                }

                if (isLastPage) break

                // The counter is advanced before the limit check, so after the last allowed page
                // it reads MAX_PAGES + 1.
                currentPage++

                if (currentPage > MAX_PAGES) break
            }

            // This holds only when the loop ran out of its page allowance, because a normal
            // last-page break leaves currentPage at or below MAX_PAGES. In that case, up to 25,000
            // collected rows are discarded.
            if (currentPage > MAX_PAGES) {
                return Result.failure(
                    IllegalStateException("Fee collection pagination exceeded the safety limit.")
                )
            }

            // Without a server page count, the pages actually fetched are reported; in the 50, 50,
            // 12 example that is 3.
            Result.success(
                MonthlyFeeResult(
                    month = safeMonth,
                    rows = allRows,
                    stats = stats,
                    totalPages = totalPages ?: currentPage
                )
            )
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Runs one getMonthlyFees call per branch, one after another, and merges the rows; any single
     * branch failure fails the whole call.
     */
    suspend fun getMonthlyFeesForBranches(
        month: String,
        status: String = "pending",
        search: String = "",
        courseId: String = "",
        division: String = "",
        branchIds: Set<String> = emptySet()
    ): Result<MonthlyFeeResult> {
        // With no branches selected, the unfiltered result is returned as-is, including the
        // server's own stats.
        if (branchIds.isEmpty()) {
            return getMonthlyFees(
                month = month,
                status = status,
                search = search,
                courseId = courseId,
                division = division
            )
        }

        val results = mutableListOf<MonthlyFeeResult>()

        for (branchId in branchIds) {
            val result = getMonthlyFees(
                month = month,
                status = status,
                search = search,
                courseId = courseId,
                division = division,
                branchId = branchId
            )
            // A Result holds either a value or an exception, so exactly one of these two lines
            // acts on each pass.
            result.getOrNull()?.let { results.add(it) }
            result.exceptionOrNull()?.let { return Result.failure(it) }
        }

        // Rows without an id are deduplicated by student, subscription, period and charge
        val rows = results
            .flatMap { it.rows }
            .distinctBy { row ->
                row._id ?: listOf(row.studentId, row.subscriptionId, row.periodKey, row.chargeLabel).joinToString("|")
            }

        // Per-branch server stats are dropped and rebuilt from the merged, deduplicated rows, so
        // the totals match the returned list. Missing amounts count as 0, and status matching
        // ignores case.
        val stats = FeeCollectionStats(
            totalRecords = rows.size,
            totalAmount = rows.sumOf { it.amount ?: 0.0 },
            totalPaidAmount = rows.sumOf { it.paidAmount ?: 0.0 },
            totalDueAmount = rows.sumOf { it.dueAmount ?: 0.0 },
            totalOverdueAmount = rows.sumOf { it.overdueAmount ?: 0.0 },
            paidCount = rows.count { it.status.equals("paid", ignoreCase = true) },
            partialCount = rows.count { it.status.equals("partial", ignoreCase = true) },
            pendingCount = rows.count { it.status.equals("pending", ignoreCase = true) },
            overdueCount = rows.count { it.isOverdue == true },
            totalStudents = rows.mapNotNull { it.studentId }.distinct().size,
            totalSubscriptions = rows.mapNotNull { it.subscriptionId }.distinct().size
        )

        // The merged month is the caller's raw string, not the trimmed one each branch call used.
        // totalPages is the largest page count among the branches.
        return Result.success(
            MonthlyFeeResult(
                month = month,
                rows = rows,
                stats = stats,
                totalPages = results.maxOfOrNull { it.totalPages } ?: 1
            )
        )
    }

    /**
     * Builds course, branch and division choices for the fee filters. Course data comes from the
     * course list, while branches and divisions are read off every student record.
     */
    suspend fun getFeeFilterOptions(): Result<FeeCollectionFilterOptions> {
        return try {
            val session = sessionManager.getSession()
                ?: return Result.failure(IllegalStateException("Login session not found."))

            val api = ImportUsersApiClient.getApi(appContext)
            // A failed course request yields an empty course list instead of failing the whole
            // call.
            val courseResponse = api.getCourses(
                "",
                accountTypeId = session.accountTypeId,
                limit = 200,
                status = "all"
            )

            val courseOptions = if (courseResponse.isSuccessful) {
                courseResponse.body()?.courses.orEmpty()
                    .mapNotNull { course ->
                        val id = course._id?.trim().orEmpty()
                        val title = course.title?.trim().orEmpty()
                        // Courses missing a trimmed id or title are skipped; the rest are
                        // deduplicated by id and sorted by title ignoring case.
                        if (id.isBlank() || title.isBlank()) null else FeeFilterOption(id, title)
                    }
                    .distinctBy { it.id }
                    .sortedWith(FeeOptionLabelComparator())
            } else {
                emptyList()
            }

            // Keyed by branch id, so a branch seen on many students appears once, with the label
            // from the last student that listed it.
            val branchMap = linkedMapOf<String, FeeFilterOption>()
            // Divisions are deduplicated exactly after trimming, so values that differ only in
            // case stay separate entries.
            val divisions = linkedSetOf<String>()
            var currentPage = 1

            while (true) {
                val response = api.getStudents(
                    "",
                    accountTypeId = session.accountTypeId,
                    page = currentPage,
                    limit = PAGE_LIMIT
                )

                // An HTTP failure ends the scan quietly and keeps the branches and divisions
                // gathered so far.
                if (!response.isSuccessful) break
                val students = response.body()?.students.orEmpty()

                students.forEach { student ->
                    student.division?.trim()?.takeIf { it.isNotBlank() }?.let { divisions.add(it) }
                    student.branchIds.orEmpty().forEach { branch ->
                        val branchId = branch._id?.trim().orEmpty()
                        val branchName = branch.name?.trim().orEmpty()
                        if (branchId.isBlank()) return@forEach
                        // The label falls back from the name to the code to the raw id, so every
                        // option has a non-blank label.
                        val label = when {
                            branchName.isNotBlank() -> branchName
                            branch.code?.trim().orEmpty().isNotBlank() -> branch.code?.trim().orEmpty()
                            else -> branchId
                        }
                        branchMap[branchId] = FeeFilterOption(branchId, label)
                    }
                }

                // Only a short page ends the scan. Reaching MAX_PAGES also stops it, but without
                // the failure that getMonthlyFees returns.
                if (students.size < PAGE_LIMIT) break
                currentPage++
                if (currentPage > MAX_PAGES) break
            }

            Result.success(
                FeeCollectionFilterOptions(
                    courses = courseOptions,
                    branches = branchMap.values.sortedWith(BranchOptionLabelComparator()),
                    divisions = divisions.sortedWith(StringLabelComparator())
                )
            )
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Returns the number of pending report rows for the month. These are charge rows, not
     * students, and the count comes from the cache or from a new fetch.
     */
    suspend fun refreshPendingFeeCache(
        month: String,
        forceRefresh: Boolean = false
    ): Result<Int> {
        return try {
            val safeMonth = month.trim()

            if (!isValidMonth(safeMonth)) {
                return Result.failure(
                    IllegalArgumentException("Invalid month. Expected format YYYY-MM.")
                )
            }

            // An empty cached list never counts as fresh, so a month with no pending rows is
            // fetched again on every call.
            val isFresh =
                cachedPendingMonth == safeMonth &&
                        cachedPendingRows.isNotEmpty() &&
                        System.currentTimeMillis() - pendingCacheLoadedAt < pendingCacheValidityMillis

            if (isFresh && !forceRefresh) {
                return Result.success(cachedPendingRows.size)
            }

            // Only the month and the pending status are sent, so the cache always covers the whole
            // account with no course, division, branch or search filter.
            val result = getMonthlyFees(
                month = safeMonth,
                status = "pending"
            )

            if (result.isFailure) {
                return Result.failure(
                    result.exceptionOrNull()
                        ?: IllegalStateException("Unable to load pending fees.")
                )
            }

            val data = result.getOrThrow()

            // The database is written before the memory fields change. If the save throws, the
            // catch returns a failure and the old in-memory cache stays as it was.
            savePendingFeesToLocalDatabase(
                month = safeMonth,
                rows = data.rows
            )

            cachedPendingMonth = safeMonth
            cachedPendingRows = data.rows
            pendingCacheLoadedAt = System.currentTimeMillis()

            Result.success(cachedPendingRows.size)
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Reads the per-student totals saved by refreshPendingFeeCache, so it returns data only for
     * months that were refreshed before.
     */
    suspend fun getLocalStudentPendingFee(
        studentId: String,
        month: String
    ): StudentFeeStatus? {
        val safeStudentId = studentId.trim()
        val safeMonth = month.trim()

        // Invalid input returns null, just like "no pending fee". Exceptions from the DAO are not
        // caught here and reach the caller.
        if (safeStudentId.isBlank() || !isValidMonth(safeMonth)) {
            return null
        }

        val dao = database.pendingFeeDao()
        val pendingFee = dao.getStudentPendingFee(
            studentId = safeStudentId,
            month = safeMonth
        ) ?: return null

        // Saved entries already have a positive due, so this guard only matters for rows written
        // some other way.
        if (pendingFee.dueAmount <= 0.0) return null

        // The table stores only aggregates, so no individual charge rows can be returned.
        return StudentFeeStatus(
            studentId = pendingFee.studentId,
            studentName = pendingFee.studentName,
            memberCode = pendingFee.memberCode,
            subscriptionCode = pendingFee.subscriptionCode,
            totalAmount = pendingFee.totalAmount,
            paidAmount = pendingFee.paidAmount,
            dueAmount = pendingFee.dueAmount,
            overdueAmount = pendingFee.overdueAmount,
            isOverdue = pendingFee.isOverdue,
            status = pendingFee.status,
            rows = emptyList()
        )
    }

    /**
     * Reads the in-memory cache only, without suspending or touching the network. It returns null
     * when the cache belongs to another month or has been cleared.
     */
    fun getCachedStudentPendingFee(
        studentId: String,
        month: String
    ): StudentFeeStatus? {
        val safeStudentId = studentId.trim()
        val safeMonth = month.trim()

        if (safeStudentId.isBlank()) return null
        // No format check is needed here, since a cached month only exists after isValidMonth
        // passed in refreshPendingFeeCache.
        if (cachedPendingMonth != safeMonth) return null

        // Student ids are compared after trimming and without regard to case.
        val rows = cachedPendingRows.filter { row ->
            (row.studentId ?: "").trim().equals(safeStudentId, ignoreCase = true)
        }

        if (rows.isEmpty()) return null

        // Charges are summed per student. For example, rows due 300 and 0, with one marked
        // Partial, give a due of 300 and a status of "Partial".
        val totalAmount = rows.sumOf { it.amount ?: 0.0 }
        val paidAmount = rows.sumOf { it.paidAmount ?: 0.0 }
        val dueAmount = rows.sumOf { it.dueAmount ?: 0.0 }
        val overdueAmount = rows.sumOf { it.overdueAmount ?: 0.0 }
        val isOverdue = rows.any { it.isOverdue == true }
        val hasPartial = rows.any { row ->
            row.status.equals("Partial", ignoreCase = true)
        }

        // A student whose rows sum to no amount due is reported as having no pending fee, matching
        // what is saved to the database.
        if (dueAmount <= 0.0) return null

        return StudentFeeStatus(
            studentId = safeStudentId,
            studentName = rows.first().studentName?.trim().orEmpty(),
            memberCode = rows.first().studentMemberCode?.trim().orEmpty(),
            subscriptionCode = rows.first().subscriptionCode
                ?.trim()
                .orEmpty(),
            totalAmount = totalAmount,
            paidAmount = paidAmount,
            dueAmount = dueAmount,
            overdueAmount = overdueAmount,
            isOverdue = isOverdue,
            status = if (hasPartial) "Partial" else "Pending",
            rows = rows
        )
    }

    /**
     * Always fetches the whole month's pending report over the network and then filters it. The
     * in-memory cache is neither read nor updated.
     */
    suspend fun getStudentPendingFee(
        studentId: String,
        month: String
    ): Result<StudentFeeStatus?> {
        return try {
            val safeStudentId = studentId.trim()

            if (safeStudentId.isBlank()) {
                return Result.failure(
                    IllegalArgumentException("Student ID is missing.")
                )
            }

            // Month validation is left to getMonthlyFees, which trims the month and rejects an
            // invalid one.
            val result = getMonthlyFees(
                month = month,
                status = "pending"
            )

            if (result.isFailure) {
                return Result.failure(
                    result.exceptionOrNull()
                        ?: IllegalStateException("Unable to load fee information.")
                )
            }

            val rows = result.getOrThrow().rows.filter { row ->
                (row.studentId ?: "").trim().equals(safeStudentId, ignoreCase = true)
            }

            // A student with no pending rows is a success with null, not a failure.
            if (rows.isEmpty()) {
                return Result.success(null)
            }

            // Unlike the cached and local lookups, a result whose due sums to zero or less is
            // still returned here.
            val totalAmount = rows.sumOf { it.amount ?: 0.0 }
            val paidAmount = rows.sumOf { it.paidAmount ?: 0.0 }
            val dueAmount = rows.sumOf { it.dueAmount ?: 0.0 }
            val overdueAmount = rows.sumOf { it.overdueAmount ?: 0.0 }
            val isOverdue = rows.any { it.isOverdue == true }
            val hasPartial = rows.any { row ->
                row.status.equals("Partial", ignoreCase = true)
            }

            Result.success(
                StudentFeeStatus(
                    studentId = safeStudentId,
                    studentName = rows.first().studentName?.trim().orEmpty(),
                    memberCode = rows.first().studentMemberCode?.trim().orEmpty(),
                    subscriptionCode = rows.first().subscriptionCode?.trim()
                        .orEmpty(),
                    totalAmount = totalAmount,
                    paidAmount = paidAmount,
                    dueAmount = dueAmount,
                    overdueAmount = overdueAmount,
                    isOverdue = isOverdue,
                    status = if (hasPartial) "Partial" else "Pending",
                    rows = rows
                )
            )
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Fetches one subscription's fee details and counts the call as successful only when the body
     * carries a subscription.
     */
    suspend fun getSubscriptionDetails(subscriptionId: String): Result<SubscriptionDetailsResponse> {
        return try {
            val cleanSubscriptionId = subscriptionId.trim()
            if (cleanSubscriptionId.isBlank()) {
                return Result.failure(IllegalArgumentException("Subscription ID is required."))
            }

            val session = sessionManager.getSession()
                ?: return Result.failure(IllegalStateException("Login session not found."))

            val accountTypeId = session.accountTypeId.trim()
            if (accountTypeId.isBlank()) {
                return Result.failure(IllegalStateException("Account Type ID not found."))
            }

            val api = ImportUsersApiClient.getApi(appContext)
            val response = api.getSubscriptionDetails(
                "",
                accountTypeId = accountTypeId,
                subscriptionId = cleanSubscriptionId
            )

            if (!response.isSuccessful) {
                return Result.failure(IllegalStateException("Unable to load fee details. HTTP ${response.code()}"))
            }

            val body = response.body()
                ?: return Result.failure(IllegalStateException("Empty subscription response."))

            if (body.subscription == null) {
                return Result.failure(
                    IllegalStateException(
                        body.message?.takeIf { it.isNotBlank() && !it.equals("success", ignoreCase = true) }
                            ?: "Subscription details not found."
                    )
                )
            }

            Result.success(body)
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Records one offline fee payment against a subscription and clears the pending cache once the
     * server accepts it.
     */
    suspend fun recordSubscriptionPayment(
        subscriptionId: String,
        amount: Double,
        paymentDate: String,
        paymentMethod: String
    ): Result<RecordSubscriptionPaymentResponse> {
        return try {
            val cleanSubscriptionId = subscriptionId.trim()
            val cleanPaymentDate = paymentDate.trim()
            val cleanPaymentMethod = paymentMethod.trim()

            // Checks run in order and return the first problem found: subscription, amount, date,
            // method, then the session.
            if (cleanSubscriptionId.isBlank()) {
                return Result.failure(IllegalArgumentException("Subscription ID is required."))
            }

            if (amount <= 0.0) {
                return Result.failure(IllegalArgumentException("Payment amount must be greater than 0."))
            }

            if (cleanPaymentDate.isBlank()) {
                return Result.failure(IllegalArgumentException("Payment date is required."))
            }

            if (cleanPaymentMethod.isBlank()) {
                return Result.failure(IllegalArgumentException("Payment method is required."))
            }

            val session = sessionManager.getSession()
                ?: return Result.failure(IllegalStateException("Login session not found."))

            val accountTypeId = session.accountTypeId.trim()
            if (accountTypeId.isBlank()) {
                return Result.failure(IllegalStateException("Account Type ID not found."))
            }

            // Besides the caller's values, every request carries fixed values for the category,
            // the transaction type, a zero penalty and an empty due date.
            val request = RecordSubscriptionPaymentRequest(
                accountTypeId = accountTypeId,
                subscriptionId = cleanSubscriptionId,
                amount = amount,
                applyUnallocated = false,
                chargeLabel = "",
                paymentDate = cleanPaymentDate,
                paymentMethod = cleanPaymentMethod,
                paymentMethodType = "Offline",
                paymentType = "Collect Fee",
                walletAmount = 0.0
            )

            val api = ImportUsersApiClient.getApi(appContext)
            val response = api.recordSubscriptionPayment("", request = request)

            if (!response.isSuccessful) {
                return Result.failure(IllegalStateException("Unable to record payment. HTTP ${response.code()}"))
            }

            val body = response.body()
                ?: return Result.failure(IllegalStateException("Empty payment response."))

            // Only an explicit false counts as rejected, so a body with a null success flag is
            // treated as accepted.
            if (body.success == false) {
                return Result.failure(
                    IllegalStateException(body.message?.takeIf { it.isNotBlank() } ?: "Unable to record payment.")
                )
            }

            // The in-memory cache is cleared so the next refreshPendingFeeCache fetches fresh
            // data. The database rows for the month stay until that refresh replaces them.
            cachedPendingMonth = null
            cachedPendingRows = emptyList()
            pendingCacheLoadedAt = 0L

            Result.success(body)
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Turns the month's report rows into one saved entry per student, replacing whatever was
     * stored for that month before.
     */
    private suspend fun savePendingFeesToLocalDatabase(
        month: String,
        rows: List<FeeCollectionReportItem>
    ) {
        val safeMonth = month.trim()

        // Grouping uses the exact trimmed id, and rows without a student id are dropped.
        val pendingFeeEntities = rows
            .groupBy { row -> (row.studentId ?: "").trim() }
            .filterKeys { studentId -> studentId.isNotBlank() }
            .mapNotNull { (studentId, studentRows) ->
                val totalAmount = studentRows.sumOf { it.amount ?: 0.0 }
                val paidAmount = studentRows.sumOf { it.paidAmount ?: 0.0 }
                val dueAmount = studentRows.sumOf { it.dueAmount ?: 0.0 }
                val overdueAmount = studentRows.sumOf { it.overdueAmount ?: 0.0 }
                val isOverdue = studentRows.any { it.isOverdue == true }
                val hasPartial = studentRows.any { row ->
                    row.status.equals("Partial", ignoreCase = true)
                }

                // Students who owe nothing in total are left out, so the table only ever holds
                // positive dues.
                if (dueAmount <= 0.0) {
                    return@mapNotNull null
                }

                // Name and codes come from the student's first row, and the status is "Partial" if
                // any row is partial.
                PendingFeeEntity(
                    studentId = studentId,
                    month = safeMonth,
                    studentName = studentRows.first().studentName?.trim().orEmpty(),
                    memberCode = studentRows.first().studentMemberCode?.trim().orEmpty(),
                    subscriptionCode = studentRows.first().subscriptionCode?.trim().orEmpty(),
                    totalAmount = totalAmount,
                    paidAmount = paidAmount,
                    dueAmount = dueAmount,
                    overdueAmount = overdueAmount,
                    isOverdue = isOverdue,
                    status = if (hasPartial) "Partial" else "Pending",
                    updatedAt = System.currentTimeMillis()
                )
            }

        val dao = database.pendingFeeDao()
        // The month is cleared even when no entities remain, so a month with nothing due ends up
        // with no stored rows.
        dao.deleteMonth(safeMonth)

        if (pendingFeeEntities.isNotEmpty()) {
            dao.upsertAll(pendingFeeEntities)
        }
    }

    /**
     * Accepts four digits, a dash and two digits, where the two digits are 01 to 12. A one-digit
     * month fails the pattern, and 00 or 13 fails the range.
     */
    private fun isValidMonth(month: String): Boolean {
        if (!month.matches(Regex("^\\d{4}-\\d{2}$"))) return false

        val monthNumber = month.substringAfter("-").toIntOrNull() ?: return false

        return monthNumber in 1..12
    }

    companion object {
        /**
         * Used both as the requested page size and as the threshold for detecting a short final
         * page.
         */
        private const val PAGE_LIMIT = 50

        /**
         * Caps a paged scan at 500 × 50 = 25,000 rows.
         */
        private const val MAX_PAGES = 500
    }
}
