/*
 * Import reply: a success flag, a message and the student list, each nullable.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class StudentImportResponse(
    val success: Boolean?,
    val message: String?,
    val students: List<StudentImportItem>?
)
