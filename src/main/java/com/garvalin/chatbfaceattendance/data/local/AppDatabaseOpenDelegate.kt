/*
 * Defines, creates, drops and checks the SQLite schema behind AppDatabase_Impl through the
 * RoomOpenDelegate lifecycle. createAllTables builds four tables and their indices and stores an
 * identity hash, dropAllTables removes the tables, and onValidateSchema compares the live database
 * against expectations built in code. Each table's shape is written twice, once as CREATE SQL and
 * once as TableInfo objects, so any column, default, key or index change must be made in both
 * places or validation fails. onOpen runs on every opened connection to switch on foreign-key
 * enforcement and start invalidation tracking. onPreMigrate runs before migrations.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.RoomOpenDelegate
import androidx.room3.util.TableInfo
import androidx.room3.util.TableInfo.Companion.read
import androidx.room3.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("unused", "REDUNDANT_VISIBILITY_MODIFIER", "CAST_NEVER_SUCCEEDS", "DuplicatedCode",
    "ConvertToStringTemplate")
/**
 * Passes schema version 11, the identity hash and a second hash to RoomOpenDelegate. The first
 * hash is the same string that createAllTables writes into room_master_table, so the two must stay
 * equal. The database reference is used only by onOpen.
 */
internal class AppDatabaseOpenDelegate(
    private val database: AppDatabase_Impl,
) : RoomOpenDelegate(11, "7841102f2fb2330cf89bf823092bf72f", "2d5d0689a1f787f36f82048acc959e18") {
  /**
   * Builds every table and index on an empty connection. Because every statement uses IF NOT
   * EXISTS, running it again over existing objects does not fail. Parent tables are created before
   * the tables that reference them.
   */
  public override suspend fun createAllTables(connection: SQLiteConnection) {
    // The studentId text value is the sole primary key. Most text columns are NOT NULL with
    // DEFAULT '', so an insert that leaves them out stores an empty string rather than failing.
    // The face fields faceImagePath and faceEmbedding are the only nullable columns here.
    // faceRegistered is stored as INTEGER.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `students` (`studentId` TEXT NOT NULL, `name` TEXT NOT NULL, `userType` TEXT NOT NULL DEFAULT 'STUDENT', `profileImageUrl` TEXT NOT NULL DEFAULT '', `memberCode` TEXT NOT NULL DEFAULT '', `email` TEXT NOT NULL DEFAULT '', `phoneNumber` TEXT NOT NULL DEFAULT '', `countryCode` TEXT NOT NULL DEFAULT '', `address` TEXT NOT NULL DEFAULT '', `accountStatus` TEXT NOT NULL DEFAULT '', `courseIds` TEXT NOT NULL DEFAULT '', `courseNames` TEXT NOT NULL DEFAULT '', `branchIds` TEXT NOT NULL DEFAULT '', `branchNames` TEXT NOT NULL DEFAULT '', `division` TEXT NOT NULL DEFAULT '', `gender` TEXT NOT NULL DEFAULT '', `dateOfBirth` TEXT NOT NULL DEFAULT '', `role` TEXT NOT NULL DEFAULT '', `department` TEXT NOT NULL DEFAULT '', `designation` TEXT NOT NULL DEFAULT '', `faceRegistered` INTEGER NOT NULL, `faceImagePath` TEXT, `faceEmbedding` BLOB, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`studentId`))")
    // Each row belongs to one student. The ON DELETE CASCADE rule means deleting a students row
    // also deletes that student's embeddings, but only when foreign keys are enforced, which
    // onOpen switches on. The id column is assigned by AUTOINCREMENT.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `face_embeddings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `studentId` TEXT NOT NULL, `pose` TEXT NOT NULL, `imagePath` TEXT NOT NULL, `embedding` BLOB, `qualityScore` REAL NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`studentId`) REFERENCES `students`(`studentId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_face_embeddings_studentId` ON `face_embeddings` (`studentId`)")
    // This unique pair allows at most one embedding per pose per student. A second insert with the
    // same studentId and pose breaks the constraint. The single-column studentId index above is a
    // separate index.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_face_embeddings_studentId_pose` ON `face_embeddings` (`studentId`, `pose`)")
    // The table has no foreign key to students, so attendance rows stay after their student is
    // deleted. The checkOutAt, serverRecordId, lastSyncAttemptAt and lastSyncError columns are the
    // nullable ones. The synced flag is stored as INTEGER.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `attendance_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceRecordId` TEXT NOT NULL, `studentId` TEXT NOT NULL, `studentName` TEXT NOT NULL, `userType` TEXT NOT NULL, `userId` TEXT NOT NULL, `userName` TEXT NOT NULL, `attendanceDate` TEXT NOT NULL, `recordedAt` INTEGER NOT NULL, `checkInAt` INTEGER NOT NULL, `checkOutAt` INTEGER, `attendanceAction` TEXT NOT NULL, `similarity` REAL NOT NULL, `matchedPose` TEXT NOT NULL, `synced` INTEGER NOT NULL, `serverRecordId` TEXT, `updatedAt` INTEGER NOT NULL, `syncRetryCount` INTEGER NOT NULL, `lastSyncAttemptAt` INTEGER, `lastSyncError` TEXT)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_attendance_records_studentId` ON `attendance_records` (`studentId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_attendance_records_attendanceDate` ON `attendance_records` (`attendanceDate`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_attendance_records_studentId_attendanceDate` ON `attendance_records` (`studentId`, `attendanceDate`)")
    // The unique deviceRecordId makes inserting the same device-side record twice break the
    // constraint instead of adding a duplicate row.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_attendance_records_deviceRecordId` ON `attendance_records` (`deviceRecordId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_attendance_records_synced` ON `attendance_records` (`synced`)")
    // The composite primary key (studentId, month) holds one row per student per month. For
    // example, two rows for the same student with different month values can coexist, while a
    // second row with the same pair collides. Amounts are stored as REAL, and isOverdue is stored
    // as INTEGER.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_fees` (`studentId` TEXT NOT NULL, `month` TEXT NOT NULL, `studentName` TEXT NOT NULL, `memberCode` TEXT NOT NULL, `subscriptionCode` TEXT NOT NULL, `totalAmount` REAL NOT NULL, `paidAmount` REAL NOT NULL, `dueAmount` REAL NOT NULL, `overdueAmount` REAL NOT NULL, `isOverdue` INTEGER NOT NULL, `status` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`studentId`, `month`))")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_fees_studentId` ON `pending_fees` (`studentId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_fees_month` ON `pending_fees` (`month`)")
    // The metadata table holds the identity hash. The fixed id of 42 together with INSERT OR
    // REPLACE keeps it at a single row that each call overwrites.
    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7841102f2fb2330cf89bf823092bf72f')")
  }

  /**
   * Drops only the four data tables. The indices go with their tables, and room_master_table is
   * left untouched.
   */
  public override suspend fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL("DROP TABLE IF EXISTS `students`")
    connection.execSQL("DROP TABLE IF EXISTS `face_embeddings`")
    connection.execSQL("DROP TABLE IF EXISTS `attendance_records`")
    connection.execSQL("DROP TABLE IF EXISTS `pending_fees`")
  }

  public override suspend fun onCreate(connection: SQLiteConnection) {
  }

  /**
   * Runs on each opened connection. The steps here apply per connection, not once per file.
   */
  public override suspend fun onOpen(connection: SQLiteConnection) {
    connection.execSQL("PRAGMA foreign_keys = ON")
    // Hands the connection to AppDatabase_Impl so it can set up its invalidation tracker.
    database.initInvalidationTracker(connection)
  }

  /**
   * Removes FTS sync triggers before any migration runs, using the library helper.
   */
  public override suspend fun onPreMigrate(connection: SQLiteConnection) {
    dropFtsSyncTriggers(connection)
  }

  public override suspend fun onPostMigrate(connection: SQLiteConnection) {
  }

  /**
   * Checks the four tables in order: students, face_embeddings, attendance_records, then
   * pending_fees. It returns a failure result at the first mismatch, so later tables are not
   * checked in that call. A full match returns true with no message.
   */
  public override suspend fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
    val _columnsStudents: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // The TableInfo.Column arguments are, in order: name, SQL type, not-null flag, primary-key
    // position (0 means the column is not part of the key), and default value text. The default
    // must match the CREATE SQL exactly, including quotes, so DEFAULT 'STUDENT' is written here as
    // "'STUDENT'".
    _columnsStudents.put("studentId", TableInfo.Column("studentId", "TEXT", true, 1, null, 1))
    _columnsStudents.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
    _columnsStudents.put("userType", TableInfo.Column("userType", "TEXT", true, 0, "'STUDENT'", 1))
    _columnsStudents.put("profileImageUrl", TableInfo.Column("profileImageUrl", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("memberCode", TableInfo.Column("memberCode", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("email", TableInfo.Column("email", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("phoneNumber", TableInfo.Column("phoneNumber", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("countryCode", TableInfo.Column("countryCode", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("address", TableInfo.Column("address", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("accountStatus", TableInfo.Column("accountStatus", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("courseIds", TableInfo.Column("courseIds", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("courseNames", TableInfo.Column("courseNames", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("branchIds", TableInfo.Column("branchIds", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("branchNames", TableInfo.Column("branchNames", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("division", TableInfo.Column("division", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("gender", TableInfo.Column("gender", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("dateOfBirth", TableInfo.Column("dateOfBirth", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("role", TableInfo.Column("role", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("department", TableInfo.Column("department", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("designation", TableInfo.Column("designation", "TEXT", true, 0, "''", 1))
    _columnsStudents.put("faceRegistered", TableInfo.Column("faceRegistered", "INTEGER", true, 0,
        null, 1))
    _columnsStudents.put("faceImagePath", TableInfo.Column("faceImagePath", "TEXT", false, 0, null,
        1))
    _columnsStudents.put("faceEmbedding", TableInfo.Column("faceEmbedding", "BLOB", false, 0, null,
        1))
    _columnsStudents.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
    _columnsStudents.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
    // The students table has no foreign keys or indices, so both sets stay empty. The comparison
    // then expects the live table to have none either.
    val _foreignKeysStudents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesStudents: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoStudents: TableInfo = TableInfo("students", _columnsStudents, _foreignKeysStudents,
        _indicesStudents)
    // Reads the table's actual columns, foreign keys and indices from the connection, so that they
    // can be compared with the expected description built above.
    val _existingStudents: TableInfo = read(connection, "students")
    if (!_infoStudents.equals(_existingStudents)) {
      // The failure message names the table and its entity class, then prints the expected
      // TableInfo followed by the one found. This puts the mismatch in one string.
      return RoomOpenDelegate.ValidationResult(false,
          ("""
              |students(com.garvalin.chatbfaceattendance.data.local.StudentEntity).
              | Expected:
              |""".trimMargin() + _infoStudents) + """
              |
              | Found:
              |""".trimMargin() + _existingStudents)
    }
    val _columnsFaceEmbeddings: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsFaceEmbeddings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsFaceEmbeddings.put("studentId", TableInfo.Column("studentId", "TEXT", true, 0, null, 1))
    _columnsFaceEmbeddings.put("pose", TableInfo.Column("pose", "TEXT", true, 0, null, 1))
    _columnsFaceEmbeddings.put("imagePath", TableInfo.Column("imagePath", "TEXT", true, 0, null, 1))
    _columnsFaceEmbeddings.put("embedding", TableInfo.Column("embedding", "BLOB", false, 0, null, 1))
    _columnsFaceEmbeddings.put("qualityScore", TableInfo.Column("qualityScore", "REAL", true, 0,
        null, 1))
    _columnsFaceEmbeddings.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
        1))
    _columnsFaceEmbeddings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
        1))
    val _foreignKeysFaceEmbeddings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    // The ForeignKey arguments are, in order: the referenced table, the on-delete action, the
    // on-update action, the local columns and the referenced columns. They must mirror the
    // REFERENCES clause in createAllTables.
    _foreignKeysFaceEmbeddings.add(TableInfo.ForeignKey("students", "CASCADE", "NO ACTION",
        listOf("studentId"), listOf("studentId")))
    val _indicesFaceEmbeddings: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesFaceEmbeddings.add(TableInfo.Index("index_face_embeddings_studentId", false,
        listOf("studentId"), listOf("ASC")))
    // The true flag marks the index unique, and the two ASC entries give one sort order per
    // column. This matches the unique (studentId, pose) index in the CREATE SQL.
    _indicesFaceEmbeddings.add(TableInfo.Index("index_face_embeddings_studentId_pose", true,
        listOf("studentId", "pose"), listOf("ASC", "ASC")))
    val _infoFaceEmbeddings: TableInfo = TableInfo("face_embeddings", _columnsFaceEmbeddings,
        _foreignKeysFaceEmbeddings, _indicesFaceEmbeddings)
    val _existingFaceEmbeddings: TableInfo = read(connection, "face_embeddings")
    if (!_infoFaceEmbeddings.equals(_existingFaceEmbeddings)) {
      return RoomOpenDelegate.ValidationResult(false,
          ("""
              |face_embeddings(com.garvalin.chatbfaceattendance.data.local.FaceEmbeddingEntity).
              | Expected:
              |""".trimMargin() + _infoFaceEmbeddings) + """
              |
              | Found:
              |""".trimMargin() + _existingFaceEmbeddings)
    }
    // The nullable flags here must track the SQL. For example, checkOutAt is nullable while
    // checkInAt is NOT NULL, so each is built with a matching false or true.
    val _columnsAttendanceRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsAttendanceRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
    _columnsAttendanceRecords.put("deviceRecordId", TableInfo.Column("deviceRecordId", "TEXT", true,
        0, null, 1))
    _columnsAttendanceRecords.put("studentId", TableInfo.Column("studentId", "TEXT", true, 0, null,
        1))
    _columnsAttendanceRecords.put("studentName", TableInfo.Column("studentName", "TEXT", true, 0,
        null, 1))
    _columnsAttendanceRecords.put("userType", TableInfo.Column("userType", "TEXT", true, 0, null, 1))
    _columnsAttendanceRecords.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null, 1))
    _columnsAttendanceRecords.put("userName", TableInfo.Column("userName", "TEXT", true, 0, null, 1))
    _columnsAttendanceRecords.put("attendanceDate", TableInfo.Column("attendanceDate", "TEXT", true,
        0, null, 1))
    _columnsAttendanceRecords.put("recordedAt", TableInfo.Column("recordedAt", "INTEGER", true, 0,
        null, 1))
    _columnsAttendanceRecords.put("checkInAt", TableInfo.Column("checkInAt", "INTEGER", true, 0,
        null, 1))
    _columnsAttendanceRecords.put("checkOutAt", TableInfo.Column("checkOutAt", "INTEGER", false, 0,
        null, 1))
    _columnsAttendanceRecords.put("attendanceAction", TableInfo.Column("attendanceAction", "TEXT",
        true, 0, null, 1))
    _columnsAttendanceRecords.put("similarity", TableInfo.Column("similarity", "REAL", true, 0, null,
        1))
    _columnsAttendanceRecords.put("matchedPose", TableInfo.Column("matchedPose", "TEXT", true, 0,
        null, 1))
    _columnsAttendanceRecords.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, 1))
    _columnsAttendanceRecords.put("serverRecordId", TableInfo.Column("serverRecordId", "TEXT", false,
        0, null, 1))
    _columnsAttendanceRecords.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
        null, 1))
    _columnsAttendanceRecords.put("syncRetryCount", TableInfo.Column("syncRetryCount", "INTEGER",
        true, 0, null, 1))
    _columnsAttendanceRecords.put("lastSyncAttemptAt", TableInfo.Column("lastSyncAttemptAt",
        "INTEGER", false, 0, null, 1))
    _columnsAttendanceRecords.put("lastSyncError", TableInfo.Column("lastSyncError", "TEXT", false,
        0, null, 1))
    val _foreignKeysAttendanceRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesAttendanceRecords: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesAttendanceRecords.add(TableInfo.Index("index_attendance_records_studentId", false,
        listOf("studentId"), listOf("ASC")))
    _indicesAttendanceRecords.add(TableInfo.Index("index_attendance_records_attendanceDate", false,
        listOf("attendanceDate"), listOf("ASC")))
    _indicesAttendanceRecords.add(TableInfo.Index("index_attendance_records_studentId_attendanceDate",
        false, listOf("studentId", "attendanceDate"), listOf("ASC", "ASC")))
    // This is the only unique index on attendance_records. It must stay true to match the UNIQUE
    // INDEX created for deviceRecordId.
    _indicesAttendanceRecords.add(TableInfo.Index("index_attendance_records_deviceRecordId", true,
        listOf("deviceRecordId"), listOf("ASC")))
    _indicesAttendanceRecords.add(TableInfo.Index("index_attendance_records_synced", false,
        listOf("synced"), listOf("ASC")))
    val _infoAttendanceRecords: TableInfo = TableInfo("attendance_records",
        _columnsAttendanceRecords, _foreignKeysAttendanceRecords, _indicesAttendanceRecords)
    val _existingAttendanceRecords: TableInfo = read(connection, "attendance_records")
    if (!_infoAttendanceRecords.equals(_existingAttendanceRecords)) {
      return RoomOpenDelegate.ValidationResult(false,
          ("""
              |attendance_records(com.garvalin.chatbfaceattendance.data.local.AttendanceEntity).
              | Expected:
              |""".trimMargin() + _infoAttendanceRecords) + """
              |
              | Found:
              |""".trimMargin() + _existingAttendanceRecords)
    }
    val _columnsPendingFees: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // The primary-key positions 1 and 2 encode the composite key order (studentId, month).
    // Swapping them, or the column order in the PRIMARY KEY clause, makes validation fail.
    _columnsPendingFees.put("studentId", TableInfo.Column("studentId", "TEXT", true, 1, null, 1))
    _columnsPendingFees.put("month", TableInfo.Column("month", "TEXT", true, 2, null, 1))
    _columnsPendingFees.put("studentName", TableInfo.Column("studentName", "TEXT", true, 0, null, 1))
    _columnsPendingFees.put("memberCode", TableInfo.Column("memberCode", "TEXT", true, 0, null, 1))
    _columnsPendingFees.put("subscriptionCode", TableInfo.Column("subscriptionCode", "TEXT", true, 0,
        null, 1))
    _columnsPendingFees.put("totalAmount", TableInfo.Column("totalAmount", "REAL", true, 0, null, 1))
    _columnsPendingFees.put("paidAmount", TableInfo.Column("paidAmount", "REAL", true, 0, null, 1))
    _columnsPendingFees.put("dueAmount", TableInfo.Column("dueAmount", "REAL", true, 0, null, 1))
    _columnsPendingFees.put("overdueAmount", TableInfo.Column("overdueAmount", "REAL", true, 0, null,
        1))
    _columnsPendingFees.put("isOverdue", TableInfo.Column("isOverdue", "INTEGER", true, 0, null, 1))
    _columnsPendingFees.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
    _columnsPendingFees.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
    val _foreignKeysPendingFees: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesPendingFees: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesPendingFees.add(TableInfo.Index("index_pending_fees_studentId", false,
        listOf("studentId"), listOf("ASC")))
    _indicesPendingFees.add(TableInfo.Index("index_pending_fees_month", false, listOf("month"),
        listOf("ASC")))
    val _infoPendingFees: TableInfo = TableInfo("pending_fees", _columnsPendingFees,
        _foreignKeysPendingFees, _indicesPendingFees)
    // pending_fees is checked last, so it is only reached when the three earlier tables already
    // match.
    val _existingPendingFees: TableInfo = read(connection, "pending_fees")
    if (!_infoPendingFees.equals(_existingPendingFees)) {
      return RoomOpenDelegate.ValidationResult(false,
          ("""
              |pending_fees(com.garvalin.chatbfaceattendance.data.local.entity.PendingFeeEntity).
              | Expected:
              |""".trimMargin() + _infoPendingFees) + """
              |
              | Found:
              |""".trimMargin() + _existingPendingFees)
    }
    // Reached only when all four tables match their expected descriptions. No message is needed.
    return RoomOpenDelegate.ValidationResult(true, null)
  }
}
