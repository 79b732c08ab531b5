/*
 * Wraps a list of courses with a success flag and a message.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class CoursesResponse(
    val success: Boolean? = true,
    val message: String? = null,
    val courses: List<CourseItem>? = emptyList(),
)
