/*
 * Runs a caller-supplied SQL query on an open SQLite connection and turns each returned row into a
 * StudentEntity, collecting them into a list in step order. The statement is prepared, its column
 * positions are resolved by name once, and rows are read with step until it returns false. The
 * statement is closed in a finally block whatever happens. Which rows come back, and in what
 * order, depends only on the query text; this function just maps columns to constructor arguments.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * The query must select every column named below, because getColumnIndexOrThrow throws when one is
 * missing; the finally block still closes the statement. Extra columns in the result are ignored.
 */
internal fun getStudentsFromConnection(connection: SQLiteConnection, query: String): List<StudentEntity> {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    // Column positions are looked up by name once before the loop, so the query may list its
    // columns in any order, and every row reuses these indexes instead of searching again.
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
    // The list stays empty when the first step returns false, so a query matching no rows yields
    // an empty list rather than null.
    val _result: MutableList<StudentEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: StudentEntity
      val _tmpStudentId: String
      // These text columns are read straight into non-null String values with no isNull check;
      // only faceImagePath and faceEmbedding below are treated as nullable.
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
      // The flag is stored as an integer and any nonzero value reads as true, e.g. 1 gives true
      // and 0 gives false.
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
      // createdAt and updatedAt are read as raw 64-bit integers with no conversion.
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpUpdatedAt: Long
      _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
      // Arguments are passed by position, so their order must match the StudentEntity constructor
      // parameters exactly; reordering either side would silently swap fields of the same type.
      _item =
          StudentEntity(_tmpStudentId,_tmpName,_tmpUserType,_tmpProfileImageUrl,_tmpMemberCode,_tmpEmail,_tmpPhoneNumber,_tmpCountryCode,_tmpAddress,_tmpAccountStatus,_tmpCourseIds,_tmpCourseNames,_tmpBranchIds,_tmpBranchNames,_tmpDivision,_tmpGender,_tmpDateOfBirth,_tmpRole,_tmpDepartment,_tmpDesignation,_tmpFaceRegistered,_tmpFaceImagePath,_tmpFaceEmbedding,_tmpCreatedAt,_tmpUpdatedAt)
      _result.add(_item)
    }
    return _result
  } finally {
    // This runs on every exit path, including a thrown exception, so the prepared statement is
    // always released.
    _stmt.close()
  }
}
