/*
 * Holds course ids and names as two strings, private to this file.
 */
package com.garvalin.chatbfaceattendance.data.repository

private data class CourseAssignment(
    val ids: String,
    val names: String
)
