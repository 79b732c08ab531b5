/*
 * Reads every row of a SQL query passed in by the caller into a list of StudentEntity objects, one
 * per row. It prepares the statement, finds the index of each of the 25 expected column names
 * once, then steps through the rows, converting each column to its Kotlin type and building the
 * entity by position. Columns are found by name, so the query may return them in any order, but
 * all 25 must be present. The statement is closed in a finally block whether mapping succeeds or
 * throws.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Runs the SQL without binding any arguments, so the query text must not depend on parameter
 * values; a query with no rows gives an empty list.
 */
public suspend fun queryRegisteredStudents(connection: SQLiteConnection, _sql: String):
    List<StudentEntity> {
  // The prepared statement belongs to this function and is released only by the finally block
  // below.
  val _stmt: SQLiteStatement = connection.prepare(_sql)
  try {
    // Indices are found once, before the first step, so reading each row is plain index access; a
    // column name absent from the result throws here, before any row is read.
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
    // Rows are appended in the order the query returns them; no sorting happens here.
    val _result: MutableList<StudentEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: StudentEntity
      val _tmpStudentId: String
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
      // The flag is stored as an integer and any nonzero value counts as true: 1 and 2 both give
      // true, and only 0 gives false.
      _tmp = _stmt.getLong(_columnIndexOfFaceRegistered).toInt()
      _tmpFaceRegistered = _tmp != 0
      // Only the face image path and the embedding may be NULL; checking isNull first keeps SQL
      // NULL as Kotlin null rather than reading it as text or bytes.
      val _tmpFaceImagePath: String?
      if (_stmt.isNull(_columnIndexOfFaceImagePath)) {
        _tmpFaceImagePath = null
      } else {
        _tmpFaceImagePath = _stmt.getText(_columnIndexOfFaceImagePath)
      }
      val _tmpFaceEmbedding: ByteArray?
      if (_stmt.isNull(_columnIndexOfFaceEmbedding)) {
        _tmpFaceEmbedding = null
      } else {
        _tmpFaceEmbedding = _stmt.getBlob(_columnIndexOfFaceEmbedding)
      }
      val _tmpCreatedAt: Long
      // Both timestamps are read as 64-bit integers without any unit conversion.
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpUpdatedAt: Long
      _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
      // Arguments are positional, so their order must match the StudentEntity constructor exactly;
      // reordering its properties would silently swap values of the same type, such as name and
      // email.
      _item =
          StudentEntity(_tmpStudentId,_tmpName,_tmpUserType,_tmpProfileImageUrl,_tmpMemberCode,_tmpEmail,_tmpPhoneNumber,_tmpCountryCode,_tmpAddress,_tmpAccountStatus,_tmpCourseIds,_tmpCourseNames,_tmpBranchIds,_tmpBranchNames,_tmpDivision,_tmpGender,_tmpDateOfBirth,_tmpRole,_tmpDepartment,_tmpDesignation,_tmpFaceRegistered,_tmpFaceImagePath,_tmpFaceEmbedding,_tmpCreatedAt,_tmpUpdatedAt)
      _result.add(_item)
    }
    return _result
  } finally {
    // Runs on every exit, including exceptions thrown during column lookup or row mapping.
    _stmt.close()
  }
}
