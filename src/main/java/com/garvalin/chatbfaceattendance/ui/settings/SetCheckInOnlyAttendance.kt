/*
 * Sets the attendance type to check-in only through the settings manager, suspending until done.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceType

internal suspend fun setCheckInOnlyAttendance(manager: AttendanceSettingsManager) {
    manager.setAttendanceType(AttendanceType.CHECK_IN_ONLY)
}
