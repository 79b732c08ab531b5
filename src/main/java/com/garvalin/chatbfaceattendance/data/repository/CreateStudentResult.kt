/*
 * Bundles a created student, whether its subscription was made, and a message.
 */
package com.garvalin.chatbfaceattendance.data.repository

import com.garvalin.chatbfaceattendance.data.local.StudentEntity

data class CreateStudentResult(
    val student: StudentEntity,
    val subscriptionCreated: Boolean,
    val message: String
)
