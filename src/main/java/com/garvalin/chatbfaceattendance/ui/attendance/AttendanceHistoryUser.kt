package com.garvalin.chatbfaceattendance.ui.attendance

/** 单个学生的考勤汇总（一天可能多次 session）。 */
internal data class AttendanceHistoryUser(
    val studentId: String,
    val studentName: String,
    val sessionCount: Int,
    val latestCheckIn: Long,
)
