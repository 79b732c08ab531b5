/*
 * Defines the Room row for the students table: one record per studentId holding profile fields,
 * face-registration state and timestamps, with empty-string defaults so partial records can be
 * built.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * createdAt and updatedAt default to the current epoch milliseconds whenever an instance is
 * constructed without them; copy() carries existing values unchanged.
 */
@Entity(tableName = "students")
data class StudentEntity(
    @PrimaryKey val studentId: String,
    val name: String,
    val userType: String = "STUDENT",
    val profileImageUrl: String = "",
    val memberCode: String = "",
    val email: String = "",
    val phoneNumber: String = "",
    val countryCode: String = "",
    val address: String = "",
    val accountStatus: String = "",
    val courseIds: String = "",
    val courseNames: String = "",
    val branchIds: String = "",
    val branchNames: String = "",
    val division: String = "",
    val gender: String = "",
    val dateOfBirth: String = "",
    val role: String = "",
    val department: String = "",
    val designation: String = "",
    val faceRegistered: Boolean = false,
    val faceImagePath: String? = null,
    val faceEmbedding: ByteArray? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
