/*
 * Writes a changed StudentEntity back to the students table as a single-row UPDATE. The Room base
 * adapter takes the SQL text from createQuery and calls bind to fill its 26 placeholders for each
 * entity. Every column is overwritten, including studentId with its own value. The row is chosen
 * by that same studentId, so an entity whose id has no row updates nothing.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class StudentUpdateAdapter : EntityDeleteOrUpdateAdapter<StudentEntity>() {
    /**
     * The placeholder order here fixes the bind indexes below: the 25 SET columns first, then the
     * WHERE key as placeholder 26. Adding or reordering a column means changing both places
     * together.
     */
    protected override fun createQuery(): String =
        "UPDATE `students` SET `studentId` = ?,`name` = ?,`userType` = ?,`profileImageUrl` = ?,`memberCode` = ?,`email` = ?,`phoneNumber` = ?,`countryCode` = ?,`address` = ?,`accountStatus` = ?,`courseIds` = ?,`courseNames` = ?,`branchIds` = ?,`branchNames` = ?,`division` = ?,`gender` = ?,`dateOfBirth` = ?,`role` = ?,`department` = ?,`designation` = ?,`faceRegistered` = ?,`faceImagePath` = ?,`faceEmbedding` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `studentId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: StudentEntity) {
        statement.bindText(1, entity.studentId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.userType)
        statement.bindText(4, entity.profileImageUrl)
        statement.bindText(5, entity.memberCode)
        statement.bindText(6, entity.email)
        statement.bindText(7, entity.phoneNumber)
        statement.bindText(8, entity.countryCode)
        statement.bindText(9, entity.address)
        statement.bindText(10, entity.accountStatus)
        statement.bindText(11, entity.courseIds)
        statement.bindText(12, entity.courseNames)
        statement.bindText(13, entity.branchIds)
        statement.bindText(14, entity.branchNames)
        statement.bindText(15, entity.division)
        statement.bindText(16, entity.gender)
        statement.bindText(17, entity.dateOfBirth)
        statement.bindText(18, entity.role)
        statement.bindText(19, entity.department)
        statement.bindText(20, entity.designation)
        // The Boolean is stored as an integer, true as 1 and false as 0; the readers turn it back
        // with a nonzero test.
        statement.bindLong(21, (if (entity.faceRegistered) 1 else 0).toLong())
        // Only faceImagePath and faceEmbedding are nullable, so a null becomes SQL NULL rather
        // than text or an empty blob.
        val _tmpFaceImagePath: String? = entity.faceImagePath
        if (_tmpFaceImagePath == null) {
            statement.bindNull(22)
        } else {
            statement.bindText(22, _tmpFaceImagePath)
        }
        val _tmpFaceEmbedding: ByteArray? = entity.faceEmbedding
        if (_tmpFaceEmbedding == null) {
            statement.bindNull(23)
        } else {
            statement.bindBlob(23, _tmpFaceEmbedding)
        }
        // Both timestamps are written as the raw Long values the entity carries, with no
        // conversion.
        statement.bindLong(24, entity.createdAt)
        statement.bindLong(25, entity.updatedAt)
        // Key for the WHERE clause
        statement.bindText(26, entity.studentId)
    }
}
