/*
 * Room data-access contract for the students table, which holds both students and staff told apart
 * by userType. Flow queries re-emit whenever the table changes, while suspend methods run once.
 * Saves overwrite a conflicting row, but imports skip it and report that through the returned row
 * ids.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface StudentDao {

    /* =========================
       BASIC OPERATIONS
       ========================= */

    @Query("SELECT * FROM students")
    suspend fun getAllStudentsForStorage(): List<StudentEntity>

    /**
     * Sorted by name, unlike getAllStudentsForStorage, whose row order is unspecified.
     */
    @Query("SELECT * FROM students ORDER BY name ASC")
    fun getAllStudents(): Flow<List<StudentEntity>>

    /**
     * An existing row with the same studentId is updated in place, so its face samples stay.
     */
    @Upsert
    suspend fun saveStudent(student: StudentEntity)

    @Upsert
    suspend fun saveStudents(students: List<StudentEntity>)

    /**
     * An absent id deletes nothing and raises no error.
     */
    @Query("DELETE FROM students WHERE studentId = :studentId")
    suspend fun deleteStudentById(studentId: String)

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM students WHERE studentId = :studentId")
    suspend fun getStudentById(studentId: String): StudentEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM students WHERE studentId = :studentId)")
    suspend fun studentExists(studentId: String): Boolean

    @Query("DELETE FROM students")
    suspend fun deleteAllStudents()

    /* =========================
       FACE / STATUS QUERIES
       ========================= */

    @Query("SELECT * FROM students WHERE faceRegistered = 1")
    fun getRegisteredStudents(): Flow<List<StudentEntity>>

    @Query("SELECT * FROM students WHERE faceRegistered = 0")
    fun getUsersWithoutFace(): Flow<List<StudentEntity>>

    @Query("SELECT COUNT(*) FROM students WHERE faceRegistered = 1")
    suspend fun getFaceRegisteredCount(): Int

    /**
     * Counts every row, students and staff alike.
     */
    @Query("SELECT COUNT(*) FROM students")
    suspend fun getTotalUserCount(): Int

    /* =========================
       USER TYPE SUPPORT
       ========================= */

    @Query("SELECT * FROM students WHERE userType = 'STUDENT' ORDER BY name ASC")
    fun getStudents(): Flow<List<StudentEntity>>

    /**
     * getUserCountByType must be passed this same text to match.
     */
    @Query("SELECT * FROM students WHERE userType = 'STAFF' ORDER BY name ASC")
    fun getStaff(): Flow<List<StudentEntity>>

    @Query("SELECT COUNT(*) FROM students WHERE userType = :userType")
    suspend fun getUserCountByType(userType: String): Int

    /**
     * Same count as getUserCountByType, emitted again on each table change.
     */
    @Query("SELECT COUNT(*) FROM students WHERE userType = :userType")
    fun observeUserCountByType(userType: String): Flow<Int>

    /* =========================
       IMPORT / EXPORT LOGIC
       ========================= */

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertImportedUser(student: StudentEntity): Long

    /**
     * Room returns -1 for each row skipped on conflict, so the list lines up with the input and
     * marks users that already existed.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertImportedUsers(students: List<StudentEntity>): List<Long>
}
