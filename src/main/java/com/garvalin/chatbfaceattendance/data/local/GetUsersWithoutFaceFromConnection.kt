/*
 * Maps every row of a caller-supplied query on an open SQLite connection into a StudentEntity and
 * returns them as a list in the order the rows are stepped. Any filtering suggested by the
 * function's name comes from the query text alone, because the code reads whatever rows arrive
 * without inspecting them. Column positions are resolved by name before the loop, and each row is
 * read field by field into constructor arguments. The statement is closed in finally on every exit
 * path.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Every column named below must appear in the result set, or getColumnIndexOrThrow throws; the
 * statement is still closed because the throw happens inside the try.
 */
internal fun getUsersWithoutFaceFromConnection(connection: SQLiteConnection, query: String): List<StudentEntity> {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    // Looking up indexes by name once lets the query order its columns freely and spares a name
    // search on every row.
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
    // The list is left empty if step returns false at once, so a query with no matching rows gives
    // an empty list.
    val _result: MutableList<StudentEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: StudentEntity
      val _tmpStudentId: String
      // These columns are read without an isNull check into non-null Strings; only the face image
      // path and embedding below allow null.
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
      // The integer flag becomes a Boolean by comparing it with zero: 0 gives false, and 1 or any
      // other nonzero value gives true.
      _tmp = _stmt.getLong(_columnIndexOfFaceRegistered).toInt()
      _tmpFaceRegistered = _tmp != 0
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
      // Timestamps are carried over as raw Long values with no unit conversion.
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpUpdatedAt: Long
      _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
      // Constructor arguments are positional, so their order must track the StudentEntity
      // parameter list; otherwise same-typed fields would be swapped without any compile error.
      _item =
          StudentEntity(_tmpStudentId,_tmpName,_tmpUserType,_tmpProfileImageUrl,_tmpMemberCode,_tmpEmail,_tmpPhoneNumber,_tmpCountryCode,_tmpAddress,_tmpAccountStatus,_tmpCourseIds,_tmpCourseNames,_tmpBranchIds,_tmpBranchNames,_tmpDivision,_tmpGender,_tmpDateOfBirth,_tmpRole,_tmpDepartment,_tmpDesignation,_tmpFaceRegistered,_tmpFaceImagePath,_tmpFaceEmbedding,_tmpCreatedAt,_tmpUpdatedAt)
      _result.add(_item)
    }
    return _result
  } finally {
    // Releasing the statement here covers both a normal return and exceptions from step or the
    // getters.
    _stmt.close()
  }
}
