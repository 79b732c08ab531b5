/*
 * Builds one shared Room database for the app on the bundled SQLite driver and takes its schema
 * from version 1 to version 11 through a chain of hand-written migrations. Each migration runs raw
 * SQL on the connection Room passes in. Together they create the face embedding, attendance and
 * pending fee tables, add columns with defaults, and back-fill old rows from columns that already
 * exist. getDatabase registers every migration, so a database at any version from 1 onward is
 * stepped forward one version at a time. The built database is cached in instance so that later
 * callers reuse it.
 */
package com.garvalin.chatbfaceattendance.data.local

import android.content.Context
import androidx.room3.Room
import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL

object DatabaseProvider {
    /**
     * Volatile makes a value written inside the synchronized block in getDatabase visible to
     * threads that read instance on the unlocked fast path.
     */
    @Volatile
    private var instance: AppDatabase? = null
    /**
     * Adds face_embeddings linked to students by studentId, with ON DELETE CASCADE declared on the
     * foreign key. embedding is the only nullable column.
     */
    private val MIGRATION_1_2 = Migration(1, 2) { connection ->
            connection.execSQL(
                """
                    CREATE TABLE IF NOT EXISTS `face_embeddings` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `studentId` TEXT NOT NULL,
                        `pose` TEXT NOT NULL,
                        `imagePath` TEXT NOT NULL,
                        `embedding` BLOB,
                        `qualityScore` REAL NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        FOREIGN KEY(`studentId`)
                            REFERENCES `students`(`studentId`)
                            ON UPDATE NO ACTION
                            ON DELETE CASCADE
                    )
                """.trimIndent()
            )

            connection.execSQL(
                """
                    CREATE INDEX IF NOT EXISTS
                    `index_face_embeddings_studentId`
                    ON `face_embeddings` (`studentId`)
                """.trimIndent()
            )

            // The unique pair (studentId, pose) allows at most one embedding row per pose for each
            // student, so a second insert for the same pair conflicts.
            connection.execSQL(
                """
                    CREATE UNIQUE INDEX IF NOT EXISTS
                    `index_face_embeddings_studentId_pose`
                    ON `face_embeddings` (`studentId`, `pose`)
                """.trimIndent()
            )
    }
    /**
     * attendance_records has no foreign key to students and stores its own copy of studentName, so
     * a record does not depend on a student row still existing.
     */
    private val MIGRATION_2_3 = Migration(2, 3) { connection ->

            connection.execSQL(
                """
        CREATE TABLE IF NOT EXISTS `attendance_records` (
            `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
            `studentId` TEXT NOT NULL,
            `studentName` TEXT NOT NULL,
            `attendanceDate` TEXT NOT NULL,
            `recordedAt` INTEGER NOT NULL,
            `similarity` REAL NOT NULL,
            `matchedPose` TEXT NOT NULL,
            `synced` INTEGER NOT NULL,
            `serverRecordId` TEXT
        )
        """.trimIndent()
            )

            connection.execSQL(
                """
        CREATE INDEX IF NOT EXISTS
        `index_attendance_records_studentId`
        ON `attendance_records` (`studentId`)
        """.trimIndent()
            )

            connection.execSQL(
                """
        CREATE INDEX IF NOT EXISTS
        `index_attendance_records_attendanceDate`
        ON `attendance_records` (`attendanceDate`)
        """.trimIndent()
            )

            // At version 3 this unique index allows only one record per student per
            // attendanceDate. MIGRATION_5_6 later replaces it.
            connection.execSQL(
                """
        CREATE UNIQUE INDEX IF NOT EXISTS
        `index_attendance_records_studentId_attendanceDate`
        ON `attendance_records` (`studentId`, `attendanceDate`)
        """.trimIndent()
            )
    }

    /**
     * SQLite needs a DEFAULT when ALTER TABLE adds a NOT NULL column, so existing students receive
     * 'STUDENT' and empty strings for these three columns.
     */
    val MIGRATION_3_4 = object : Migration(3, 4) {
        override suspend fun migrate(connection: SQLiteConnection) {
            connection.execSQL(
                """
        ALTER TABLE students
        ADD COLUMN userType TEXT NOT NULL DEFAULT 'STUDENT'
        """.trimIndent()
            )

            connection.execSQL(
                """
        ALTER TABLE students
        ADD COLUMN profileImageUrl TEXT NOT NULL DEFAULT ''
        """.trimIndent()
            )

            connection.execSQL(
                """
        ALTER TABLE students
        ADD COLUMN memberCode TEXT NOT NULL DEFAULT ''
        """.trimIndent()
            )
        }
    }

    val MIGRATION_4_5 = object : Migration(4, 5) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // checkInAt starts at 0 for every existing row, and the UPDATE below fills it in.
            // checkOutAt is left null on old rows.
            connection.execSQL(
                """
        ALTER TABLE attendance_records
        ADD COLUMN checkInAt INTEGER NOT NULL DEFAULT 0
        """.trimIndent()
            )

            connection.execSQL(
                """
        ALTER TABLE attendance_records
        ADD COLUMN checkOutAt INTEGER
        """.trimIndent()
            )

            // Copies recordedAt into checkInAt only where it is still 0. For example, a row with
            // recordedAt 5000 ends up with checkInAt 5000.
            connection.execSQL(
                """
        UPDATE attendance_records
        SET checkInAt = recordedAt
        WHERE checkInAt = 0
        """.trimIndent()
            )
        }
    }

    val MIGRATION_5_6 = object : Migration(5, 6) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // The index must be dropped first. Otherwise CREATE INDEX IF NOT EXISTS would find the
            // old unique index under the same name and do nothing.
            connection.execSQL(
                """
        DROP INDEX IF EXISTS
        index_attendance_records_studentId_attendanceDate
        """.trimIndent()
            )

            // The index is recreated with the same name but without UNIQUE, so from version 6 a
            // student can have several records on the same attendanceDate while lookups on the
            // pair stay indexed.
            connection.execSQL(
                """
        CREATE INDEX IF NOT EXISTS
        index_attendance_records_studentId_attendanceDate
        ON attendance_records(
            studentId,
            attendanceDate
        )
        """.trimIndent()
            )
        }
    }

    val MIGRATION_6_7 = object : Migration(6, 7) {
        override suspend fun migrate(connection: SQLiteConnection) {

            // Every existing row first gets the empty string in deviceRecordId, which would break
            // the unique index added further down as soon as two rows exist.
            connection.execSQL(
                """
        ALTER TABLE attendance_records
        ADD COLUMN deviceRecordId TEXT NOT NULL DEFAULT ''
        """.trimIndent()
            )

            // Gives each old row a distinct value before the unique index is built. For example,
            // id 42 becomes 'legacy-42'.
            connection.execSQL(
                """
        UPDATE attendance_records
        SET deviceRecordId = 'legacy-' || id
        WHERE deviceRecordId = ''
        """.trimIndent()
            )

            connection.execSQL(
                """
        ALTER TABLE attendance_records
        ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0
        """.trimIndent()
            )

            // Old rows take updatedAt from recordedAt, so no row is left at the 0 default.
            connection.execSQL(
                """
        UPDATE attendance_records
        SET updatedAt = recordedAt
        WHERE updatedAt = 0
        """.trimIndent()
            )

            // Existing records start with a retry count of 0. lastSyncAttemptAt and lastSyncError,
            // added next, stay null for them.
            connection.execSQL(
                """
        ALTER TABLE attendance_records
        ADD COLUMN syncRetryCount INTEGER NOT NULL DEFAULT 0
        """.trimIndent()
            )

            connection.execSQL(
                """
        ALTER TABLE attendance_records
        ADD COLUMN lastSyncAttemptAt INTEGER
        """.trimIndent()
            )

            connection.execSQL(
                """
        ALTER TABLE attendance_records
        ADD COLUMN lastSyncError TEXT
        """.trimIndent()
            )

            // From here on, each deviceRecordId value can appear in only one attendance row.
            connection.execSQL(
                """
        CREATE UNIQUE INDEX IF NOT EXISTS
        index_attendance_records_deviceRecordId
        ON attendance_records(deviceRecordId)
        """.trimIndent()
            )

            connection.execSQL(
                """
        CREATE INDEX IF NOT EXISTS
        index_attendance_records_synced
        ON attendance_records(synced)
        """.trimIndent()
            )
        }
    }

    val MIGRATION_7_8 = object : Migration(7, 8) {
        override suspend fun migrate(connection: SQLiteConnection) {

            connection.execSQL(
                """
        ALTER TABLE attendance_records
        ADD COLUMN userType TEXT NOT NULL DEFAULT 'STUDENT'
        """.trimIndent()
            )

            // Sets every row's userType from the matching student. If no student row matches, the
            // subquery yields null and COALESCE falls back to 'STUDENT'. There is no WHERE clause,
            // so this overwrites the default on all rows.
            connection.execSQL(
                """
        UPDATE attendance_records
        SET userType = COALESCE(
            (
                SELECT students.userType
                FROM students
                WHERE students.studentId =
                      attendance_records.studentId
                LIMIT 1
            ),
            'STUDENT'
        )
        """.trimIndent()
            )

            connection.execSQL(
                """
        ALTER TABLE attendance_records
        ADD COLUMN userId TEXT NOT NULL DEFAULT ''
        """.trimIndent()
            )

            // userId and userName are back-filled from the older studentId and studentName
            // columns, but only where they are still empty.
            connection.execSQL(
                """
        UPDATE attendance_records
        SET userId = studentId
        WHERE userId = ''
        """.trimIndent()
            )

            connection.execSQL(
                """
        ALTER TABLE attendance_records
        ADD COLUMN userName TEXT NOT NULL DEFAULT ''
        """.trimIndent()
            )

            connection.execSQL(
                """
        UPDATE attendance_records
        SET userName = studentName
        WHERE userName = ''
        """.trimIndent()
            )

            connection.execSQL(
                """
        ALTER TABLE attendance_records
        ADD COLUMN attendanceAction TEXT NOT NULL
        DEFAULT 'CHECK_IN'
        """.trimIndent()
            )

            // Sets the action on every row from checkOutAt. A null checkOutAt gives 'CHECK_IN' and
            // any value gives 'CHECK_OUT', so a row with checkOutAt 9000 becomes 'CHECK_OUT'.
            connection.execSQL(
                """
        UPDATE attendance_records
        SET attendanceAction =
            CASE
                WHEN checkOutAt IS NULL
                    THEN 'CHECK_IN'
                ELSE 'CHECK_OUT'
            END
        """.trimIndent()
            )
        }
    }

    val MIGRATION_8_9 = object : Migration(8, 9) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // The composite primary key (studentId, month) allows one pending fee row per student
            // per month. There is no foreign key to students.
            connection.execSQL(
                """
        CREATE TABLE IF NOT EXISTS `pending_fees` (
            `studentId` TEXT NOT NULL,
            `month` TEXT NOT NULL,
            `studentName` TEXT NOT NULL,
            `memberCode` TEXT NOT NULL,
            `totalAmount` REAL NOT NULL,
            `paidAmount` REAL NOT NULL,
            `dueAmount` REAL NOT NULL,
            `overdueAmount` REAL NOT NULL,
            `isOverdue` INTEGER NOT NULL,
            `status` TEXT NOT NULL,
            `updatedAt` INTEGER NOT NULL,
            PRIMARY KEY(`studentId`, `month`)
        )
        """.trimIndent()
            )

            connection.execSQL(
                """
        CREATE INDEX IF NOT EXISTS
        `index_pending_fees_studentId`
        ON `pending_fees` (`studentId`)
        """.trimIndent()
            )

            connection.execSQL(
                """
        CREATE INDEX IF NOT EXISTS
        `index_pending_fees_month`
        ON `pending_fees` (`month`)
        """.trimIndent()
            )
        }
    }

    val MIGRATION_9_10 = object : Migration(9, 10) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Existing pending fee rows receive an empty subscriptionCode.
            connection.execSQL(
                """
        ALTER TABLE pending_fees
        ADD COLUMN subscriptionCode TEXT NOT NULL DEFAULT ''
        """.trimIndent()
            )
        }
    }

    val MIGRATION_10_11 = object : Migration(10, 11) {
        override suspend fun migrate(connection: SQLiteConnection) {
            // Each column needs its own statement because SQLite's ALTER TABLE adds only one
            // column at a time. All fifteen become non-null text defaulting to the empty string,
            // and the backticks quote each name in the generated SQL.
            listOf(
                "email",
                "phoneNumber",
                "countryCode",
                "address",
                "accountStatus",
                "courseIds",
                "courseNames",
                "branchIds",
                "branchNames",
                "division",
                "gender",
                "dateOfBirth",
                "role",
                "department",
                "designation"
            ).forEach { column ->
                connection.execSQL(
                    "ALTER TABLE students ADD COLUMN `$column` TEXT NOT NULL DEFAULT ''"
                )
            }
        }
    }

    /**
     * Returns the cached instance without locking once it is set. Otherwise it checks again under
     * the object's lock and builds the database only if no other thread has. The application
     * context is passed so the cached database does not hold the caller's context.
     */
    fun getDatabase(context: Context): AppDatabase {
        return instance ?: synchronized(this) {
            instance?.let { return it }
            val database = Room.databaseBuilder<AppDatabase>(
                context.applicationContext,
                "chatb_face_attendance.db"
            )
                .setDriver(BundledSQLiteDriver())
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                    MIGRATION_9_10,
                    MIGRATION_10_11
                )
                .build()
            // Stores the database before returning, so later calls take the unlocked fast path.
            instance = database
            database
        }
    }

}
