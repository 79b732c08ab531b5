/*
 * Looks up one student's attendance sessions for the currently selected date, matching on the
 * date's text form.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

import androidx.compose.runtime.MutableState

import com.garvalin.chatbfaceattendance.data.local.AttendanceDao
import com.garvalin.chatbfaceattendance.data.local.AttendanceEntity

import java.time.LocalDate

/**
 * Reads the state value once per call, so a later date change needs a new call. LocalDate.toString
 * gives yyyy-MM-dd for four-digit years.
 */
suspend fun sessionsForSelectedDate(
    attendanceDao: AttendanceDao,
    studentId: String,
    selectedDate: MutableState<LocalDate>
): List<AttendanceEntity> =
    attendanceDao.getSessionsForUserAndDate(
        studentId,
        selectedDate.value.toString()
    )
