/*
 * Paging info for attendance lists; defaults describe page 1 of 100 with nothing counted.
 */
package com.garvalin.chatbfaceattendance.data.network.attendance

data class AttendancePagination(
    val page: Int = 1,
    val limit: Int = 100,
    val total: Int = 0,
    val totalPages: Int = 0
)
