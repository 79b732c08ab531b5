/*
 * Maps every row of a caller-supplied query to a StudentEntity, reading columns and nulls exactly
 * as getAllStudents does. All 25 column indexes are resolved by name before the first step. The
 * loop then builds one entity per row until step() returns false. A query with no rows gives an
 * empty list, and the statement is closed in finally on both success and failure.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getAllStudentsForStorage(connection: SQLiteConnection, sql: String): List<StudentEntity> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    // getColumnIndexOrThrow resolves each column by name, so the query's column order does not
    // matter. A missing column throws here instead of returning a partial entity.
    val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfUserType: Int = getColumnIndexOrThrow(_stmt, "userType")
    val _columnIndexOfProfileImageUrl: Int = getColumnIndexOrThrow(_stmt, "profileImageUrl")
    val _columnIndexOfMemberCode: Int = getColumnIndexOrThrow(_stmt, "memberCode")
    val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
    val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
    val _columnIndexOfCountryCode: Int = getColumnIndexOrThrow(_stmt, "countryCode")
    val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
    val _columnIndexOfAccountStatus: Int = getColumnIndexOrThrow(_stmt, "accountStatus")
    val _columnIndexOfCourseIds: Int = getColumnIndexOrThrow(_stmt, "courseIds")
    val _columnIndexOfCourseNames: Int = getColumnIndexOrThrow(_stmt, "courseNames")
    val _columnIndexOfBranchIds: Int = getColumnIndexOrThrow(_stmt, "branchIds")
    val _columnIndexOfBranchNames: Int = getColumnIndexOrThrow(_stmt, "branchNames")
    val _columnIndexOfDivision: Int = getColumnIndexOrThrow(_stmt, "division")
    val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
    val _columnIndexOfDateOfBirth: Int = getColumnIndexOrThrow(_stmt, "dateOfBirth")
    val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
    val _columnIndexOfDepartment: Int = getColumnIndexOrThrow(_stmt, "department")
    val _columnIndexOfDesignation: Int = getColumnIndexOrThrow(_stmt, "designation")
    val _columnIndexOfFaceRegistered: Int = getColumnIndexOrThrow(_stmt, "faceRegistered")
    val _columnIndexOfFaceImagePath: Int = getColumnIndexOrThrow(_stmt, "faceImagePath")
    val _columnIndexOfFaceEmbedding: Int = getColumnIndexOrThrow(_stmt, "faceEmbedding")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    // Rows are appended in the order the statement produces them; any ordering comes only from the
    // SQL passed in.
    val _result: MutableList<StudentEntity> = mutableListOf()
    // Each true from step() means one more row is ready to read.
    while (_stmt.step()) {
      val _item: StudentEntity
      val _tmpStudentId: String
      // These text fields are read straight into non-null Strings, with no null check before
      // reading.
      _tmpStudentId = _stmt.getText(_columnIndexOfStudentId)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      val _tmpUserType: String
      _tmpUserType = _stmt.getText(_columnIndexOfUserType)
      val _tmpProfileImageUrl: String
      _tmpProfileImageUrl = _stmt.getText(_columnIndexOfProfileImageUrl)
      val _tmpMemberCode: String
      _tmpMemberCode = _stmt.getText(_columnIndexOfMemberCode)
      val _tmpEmail: String
      _tmpEmail = _stmt.getText(_columnIndexOfEmail)
      val _tmpPhoneNumber: String
      _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
      val _tmpCountryCode: String
      _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode)
      val _tmpAddress: String
      _tmpAddress = _stmt.getText(_columnIndexOfAddress)
      val _tmpAccountStatus: String
      _tmpAccountStatus = _stmt.getText(_columnIndexOfAccountStatus)
      val _tmpCourseIds: String
      _tmpCourseIds = _stmt.getText(_columnIndexOfCourseIds)
      val _tmpCourseNames: String
      _tmpCourseNames = _stmt.getText(_columnIndexOfCourseNames)
      val _tmpBranchIds: String
      _tmpBranchIds = _stmt.getText(_columnIndexOfBranchIds)
      val _tmpBranchNames: String
      _tmpBranchNames = _stmt.getText(_columnIndexOfBranchNames)
      val _tmpDivision: String
      _tmpDivision = _stmt.getText(_columnIndexOfDivision)
      val _tmpGender: String
      _tmpGender = _stmt.getText(_columnIndexOfGender)
      val _tmpDateOfBirth: String
      _tmpDateOfBirth = _stmt.getText(_columnIndexOfDateOfBirth)
      val _tmpRole: String
      _tmpRole = _stmt.getText(_columnIndexOfRole)
      val _tmpDepartment: String
      _tmpDepartment = _stmt.getText(_columnIndexOfDepartment)
      val _tmpDesignation: String
      _tmpDesignation = _stmt.getText(_columnIndexOfDesignation)
      val _tmpFaceRegistered: Boolean
      val _tmp: Int
      // faceRegistered is stored as an integer; the Long is narrowed to Int and compared with
      // zero. For example, 0 maps to false and 1 maps to true.
      _tmp = _stmt.getLong(_columnIndexOfFaceRegistered).toInt()
      _tmpFaceRegistered = _tmp != 0
      // A NULL face path is kept as null, and any other value is read as text.
      val _tmpFaceImagePath: String?
      if (_stmt.isNull(_columnIndexOfFaceImagePath)) {
        _tmpFaceImagePath = null
      } else {
        _tmpFaceImagePath = _stmt.getText(_columnIndexOfFaceImagePath)
      }
      // The embedding blob follows the same rule: NULL gives null, and anything else becomes a
      // ByteArray.
      val _tmpFaceEmbedding: ByteArray?
      if (_stmt.isNull(_columnIndexOfFaceEmbedding)) {
        _tmpFaceEmbedding = null
      } else {
        _tmpFaceEmbedding = _stmt.getBlob(_columnIndexOfFaceEmbedding)
      }
      val _tmpCreatedAt: Long
      // createdAt and updatedAt are read back as plain Longs, unchanged from how they were bound.
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpUpdatedAt: Long
      _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
      // The constructor arguments are positional, in the same order as the reads above. Any new
      // column needs a read here and a matching argument.
      _item = StudentEntity(_tmpStudentId,_tmpName,_tmpUserType,_tmpProfileImageUrl,_tmpMemberCode,_tmpEmail,_tmpPhoneNumber,_tmpCountryCode,_tmpAddress,_tmpAccountStatus,_tmpCourseIds,_tmpCourseNames,_tmpBranchIds,_tmpBranchNames,_tmpDivision,_tmpGender,_tmpDateOfBirth,_tmpRole,_tmpDepartment,_tmpDesignation,_tmpFaceRegistered,_tmpFaceImagePath,_tmpFaceEmbedding,_tmpCreatedAt,_tmpUpdatedAt)
      _result.add(_item)
    }
    // The finally block runs after this return, so the statement is never left open.
    return _result
  } finally {
    _stmt.close()
  }
}
