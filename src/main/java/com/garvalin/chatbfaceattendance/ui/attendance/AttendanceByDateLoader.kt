/*
 * Loads attendance rows for whatever date the shared Compose state holds when invoked.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

import androidx.compose.runtime.MutableState
import com.garvalin.chatbfaceattendance.data.local.AttendanceDao
import com.garvalin.chatbfaceattendance.data.local.AttendanceEntity
import java.time.LocalDate

/** 按当前选中日期加载考勤列表（DAO 协程）。 */
internal class AttendanceByDateLoader(
    private val attendanceDao: AttendanceDao,
    private val selectedDate: MutableState<LocalDate>,
) {
    /**
     * LocalDate.toString gives the ISO yyyy-MM-dd text, which is the date string the DAO query
     * receives.
     */
    suspend operator fun invoke(): List<AttendanceEntity> =
        attendanceDao.getAttendanceForDate(selectedDate.value.toString())
}
