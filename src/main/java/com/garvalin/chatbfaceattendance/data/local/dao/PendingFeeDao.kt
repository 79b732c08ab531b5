/*
 * Room data-access contract for the pending_fees cache: one row per student and month.
 */
package com.garvalin.chatbfaceattendance.data.local.dao

import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.Upsert
import com.garvalin.chatbfaceattendance.data.local.entity.PendingFeeEntity

/**
 * Room implements this interface. Rows are keyed by studentId and month together, so each student
 * has one row per month.
 */
@Dao
interface PendingFeeDao {
    /**
     * Inserts the row, or replaces the existing row with the same studentId and month.
     */
    @Upsert
    suspend fun upsert(pendingFee: PendingFeeEntity)

    /**
     * Upserts each row in the list with the same rule as upsert.
     */
    @Upsert
    suspend fun upsertAll(pendingFees: List<PendingFeeEntity>)

    /**
     * Returns null when the student has no row for that month.
     */
    @Query("SELECT * FROM pending_fees WHERE studentId = :studentId AND month = :month LIMIT 1")
    suspend fun getStudentPendingFee(studentId: String, month: String): PendingFeeEntity?

    @Query("SELECT * FROM pending_fees WHERE month = :month ORDER BY studentName COLLATE NOCASE ASC")
    suspend fun getFeesForMonth(month: String): List<PendingFeeEntity>

    /**
     * Counts the month's rows, which is one per student.
     */
    @Query("SELECT COUNT(*) FROM pending_fees WHERE month = :month")
    suspend fun countForMonth(month: String): Int

    /**
     * Removes every student's row for that month.
     */
    @Query("DELETE FROM pending_fees WHERE month = :month")
    suspend fun deleteMonth(month: String)

    /**
     * Compares month strings as text. Older months are removed correctly only when the month
     * format sorts as text, for example a zero-padded, year-first form.
     */
    @Query("DELETE FROM pending_fees WHERE month < :month")
    suspend fun deleteBeforeMonth(month: String)
}
