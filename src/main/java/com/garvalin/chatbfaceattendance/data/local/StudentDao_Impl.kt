/*
 * StudentDao as Room would generate it: each method runs its SQL on a pooled connection through the
 * query pieces in this package, and saves are upserts built from an insert and StudentUpdateAdapter.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.EntityInsertAdapter
import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Every Flow here names only the students table, so it runs its query again after any write to
 * that table.
 */
internal class StudentDao_Impl(
  private val __db: RoomDatabase,
) : StudentDao {
  /**
   * On a conflict, the plain INSERT's constraint failure makes EntityUpsertAdapter run
   * StudentUpdateAdapter for that entity. An existing studentId is therefore updated in place
   * rather than deleted and reinserted.
   */
  private val __upsertAdapterOfStudentEntity: EntityUpsertAdapter<StudentEntity> =
      EntityUpsertAdapter(StudentInsertAdapter("INSERT"), StudentUpdateAdapter())

  /**
   * With INSERT OR IGNORE, an existing row is left untouched and no error is raised.
   */
  private val __insertAdapterOfStudentEntity: EntityInsertAdapter<StudentEntity> =
      StudentInsertAdapter("INSERT OR IGNORE")

  /**
   * Reads every student once, in no set order.
   */
  public override suspend fun getAllStudentsForStorage(): List<StudentEntity> {
    val _sql: String = "SELECT * FROM students"
    return performSuspending(__db, true, false) { getAllStudentsForStorage(it, _sql) }
  }

  /**
   * Emits the full list sorted by name after each change to students.
   */
  public override fun getAllStudents(): Flow<List<StudentEntity>> {
    val _sql: String = "SELECT * FROM students ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("students")) { getAllStudents(it, _sql) }
  }

  /**
   * Inserts the student, or updates it when the insert hits a conflict.
   */
  public override suspend fun saveStudent(student: StudentEntity): Unit =
      performSuspending(__db, false, true) { __upsertAdapterOfStudentEntity.upsert(it, student) }

  /**
   * Upserts the whole list inside one write transaction.
   */
  public override suspend fun saveStudents(students: List<StudentEntity>): Unit =
      performSuspending(__db, false, true) { __upsertAdapterOfStudentEntity.upsert(it, students) }

  /**
   * Deletes the matching row from students; it is a no-op when the id is unknown.
   */
  public override suspend fun deleteStudentById(studentId: String) {
    val _sql: String = "DELETE FROM students WHERE studentId = ?"
    return performSuspending(__db, false, true) { deleteStudentById(it, _sql, studentId) }
  }

  /**
   * Returns null when no student has the id.
   */
  public override suspend fun getStudentById(studentId: String): StudentEntity? {
    val _sql: String = "SELECT * FROM students WHERE studentId = ?"
    return performSuspending(__db, true, false) { queryStudentById(it, _sql, studentId) }
  }

  /**
   * EXISTS yields 1 or 0, which becomes true or false.
   */
  public override suspend fun studentExists(studentId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM students WHERE studentId = ?)"
    return performSuspending(__db, true, false) { studentExistsFromConnection(it, _sql, studentId) }
  }

  /**
   * Empties the students table.
   */
  public override suspend fun deleteAllStudents() {
    val _sql: String = "DELETE FROM students"
    return performSuspending(__db, false, true) { deleteAllStudents(it, _sql) }
  }

  /**
   * Selects rows stored with faceRegistered = 1 by the insert binding.
   */
  public override fun getRegisteredStudents(): Flow<List<StudentEntity>> {
    val _sql: String = "SELECT * FROM students WHERE faceRegistered = 1"
    return createFlow(__db, false, arrayOf("students")) { queryRegisteredStudents(it, _sql) }
  }

  /**
   * Selects the complement of getRegisteredStudents: rows with faceRegistered = 0.
   */
  public override fun getUsersWithoutFace(): Flow<List<StudentEntity>> {
    val _sql: String = "SELECT * FROM students WHERE faceRegistered = 0"
    return createFlow(__db, false, arrayOf("students")) { getUsersWithoutFaceFromConnection(it, _sql) }
  }

  /**
   * Counts the same rows that getRegisteredStudents lists.
   */
  public override suspend fun getFaceRegisteredCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM students WHERE faceRegistered = 1"
    return performSuspending(__db, true, false) { getFaceRegisteredCount(it, _sql) }
  }

  /**
   * Counts all rows of every userType.
   */
  public override suspend fun getTotalUserCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM students"
    return performSuspending(__db, true, false) { getTotalUserCountFromConnection(it, _sql) }
  }

  /**
   * The literal 'STUDENT' must match the userType text exactly, including case.
   */
  public override fun getStudents(): Flow<List<StudentEntity>> {
    val _sql: String = "SELECT * FROM students WHERE userType = 'STUDENT' ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("students")) { getStudentsFromConnection(it, _sql) }
  }

  /**
   * Same as getStudents, but for the literal 'STAFF'.
   */
  public override fun getStaff(): Flow<List<StudentEntity>> {
    val _sql: String = "SELECT * FROM students WHERE userType = 'STAFF' ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("students")) { queryStaff(it, _sql) }
  }

  /**
   * Counts rows whose userType equals the argument exactly.
   */
  public override suspend fun getUserCountByType(userType: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM students WHERE userType = ?"
    return performSuspending(__db, true, false) { getUserCountByTypeFromConnection(it, _sql, userType) }
  }

  /**
   * Live version of getUserCountByType; it emits after any change to students.
   */
  public override fun observeUserCountByType(userType: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM students WHERE userType = ?"
    return createFlow(__db, false, arrayOf("students")) {
      observeUserCountByTypeFromConnection(it, _sql, userType)
    }
  }

  /**
   * An existing row is kept unchanged instead of being overwritten by the imported one.
   */
  public override suspend fun insertImportedUser(student: StudentEntity): Long =
      performSuspending(__db, false, true) { __insertAdapterOfStudentEntity.insertAndReturnId(it, student) }

  /**
   * Returns one id per input entity, in input order.
   */
  public override suspend fun insertImportedUsers(students: List<StudentEntity>): List<Long> =
      performSuspending(__db, false, true) {
        __insertAdapterOfStudentEntity.insertAndReturnIdsList(it, students)
      }

  /** Inserts all 25 columns in StudentUpdateAdapter's order; [verb] picks the conflict handling. */
  private class StudentInsertAdapter(
    private val verb: String,
  ) : EntityInsertAdapter<StudentEntity>() {
    /**
     * verb becomes the head of the statement. For example, "INSERT OR IGNORE" gives "INSERT OR
     * IGNORE INTO `students` (...)".
     */
    protected override fun createQuery(): String =
        "$verb INTO `students` (`studentId`,`name`,`userType`,`profileImageUrl`,`memberCode`,`email`,`phoneNumber`,`countryCode`,`address`,`accountStatus`,`courseIds`,`courseNames`,`branchIds`,`branchNames`,`division`,`gender`,`dateOfBirth`,`role`,`department`,`designation`,`faceRegistered`,`faceImagePath`,`faceEmbedding`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * The first 20 fields are bound as text at positions 1 to 20, in the same order as the column
     * list in createQuery.
     */
    protected override fun bind(statement: SQLiteStatement, entity: StudentEntity) {
      listOf(entity.studentId, entity.name, entity.userType, entity.profileImageUrl,
          entity.memberCode, entity.email, entity.phoneNumber, entity.countryCode, entity.address,
          entity.accountStatus, entity.courseIds, entity.courseNames, entity.branchIds,
          entity.branchNames, entity.division, entity.gender, entity.dateOfBirth, entity.role,
          entity.department, entity.designation).forEachIndexed { index, value ->
        statement.bindText(index + 1, value)
      }
      // Booleans are stored as 1 or 0, which is what the faceRegistered queries compare against.
      statement.bindLong(21, (if (entity.faceRegistered) 1 else 0).toLong())
      val _tmpFaceImagePath: String? = entity.faceImagePath
      // A missing image path is stored as NULL rather than as text.
      if (_tmpFaceImagePath == null) {
        statement.bindNull(22)
      } else {
        statement.bindText(22, _tmpFaceImagePath)
      }
      val _tmpFaceEmbedding: ByteArray? = entity.faceEmbedding
      // A missing embedding is stored as NULL rather than as a blob.
      if (_tmpFaceEmbedding == null) {
        statement.bindNull(23)
      } else {
        statement.bindBlob(23, _tmpFaceEmbedding)
      }
      // The two timestamps take the last two positions, 24 and 25.
      statement.bindLong(24, entity.createdAt)
      statement.bindLong(25, entity.updatedAt)
    }
  }
}
