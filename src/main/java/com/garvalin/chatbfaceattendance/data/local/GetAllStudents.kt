/*
 * Runs a caller-supplied SELECT and turns every result row into a StudentEntity, in the order the
 * statement yields them. Column positions are looked up by name once, before stepping. The query
 * may therefore list its columns in any order, but it must include all 25. If the statement yields
 * no rows, the result is an empty list, and the statement is closed in finally whether mapping
 * succeeds or throws.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getAllStudents(connection: SQLiteConnection, sql: String): List<StudentEntity> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    // Each lookup throws if the named column is absent from the result, so a query missing any
    // field fails here, before any row is read.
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
    // The list grows one entry per row; nothing is deduplicated, so repeated rows give repeated
    // entities.
    val _result: MutableList<StudentEntity> = mutableListOf()
    // step() moves to the next row and returns false once the rows run out, which ends the loop.
    while (_stmt.step()) {
      val _item: StudentEntity
      val _tmpStudentId: String
      // The text columns are read with getText and no isNull check, so each row is expected to
      // hold text in all of them.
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
      // The stored integer is read as a Long, and any nonzero value counts as true. For example, 1
      // gives true and 0 gives false.
      _tmp = _stmt.getLong(_columnIndexOfFaceRegistered).toInt()
      _tmpFaceRegistered = _tmp != 0
      // isNull is checked first so that SQL NULL becomes Kotlin null instead of being read as
      // text.
      val _tmpFaceImagePath: String?
      if (_stmt.isNull(_columnIndexOfFaceImagePath)) {
        _tmpFaceImagePath = null
      } else {
        _tmpFaceImagePath = _stmt.getText(_columnIndexOfFaceImagePath)
      }
      // Likewise, a NULL embedding stays null; otherwise the whole blob is copied out as a
      // ByteArray.
      val _tmpFaceEmbedding: ByteArray?
      if (_stmt.isNull(_columnIndexOfFaceEmbedding)) {
        _tmpFaceEmbedding = null
      } else {
        _tmpFaceEmbedding = _stmt.getBlob(_columnIndexOfFaceEmbedding)
      }
      val _tmpCreatedAt: Long
      // The timestamps come back as the same Long values that the update adapter binds.
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpUpdatedAt: Long
      _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
      // The arguments are positional and must follow the StudentEntity constructor order exactly.
      // Swapping two String fields here would compile but store each value in the wrong property.
      _item = StudentEntity(_tmpStudentId,_tmpName,_tmpUserType,_tmpProfileImageUrl,_tmpMemberCode,_tmpEmail,_tmpPhoneNumber,_tmpCountryCode,_tmpAddress,_tmpAccountStatus,_tmpCourseIds,_tmpCourseNames,_tmpBranchIds,_tmpBranchNames,_tmpDivision,_tmpGender,_tmpDateOfBirth,_tmpRole,_tmpDepartment,_tmpDesignation,_tmpFaceRegistered,_tmpFaceImagePath,_tmpFaceEmbedding,_tmpCreatedAt,_tmpUpdatedAt)
      _result.add(_item)
    }
    // The return happens inside try, and finally still closes the statement once the list is
    // built.
    return _result
  } finally {
    _stmt.close()
  }
}
