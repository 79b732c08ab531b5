/*
 * Sets the attendance type to automatic through the settings manager, suspending until done.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceType

internal suspend fun setAutomaticAttendance(manager: AttendanceSettingsManager) {
    manager.setAttendanceType(AttendanceType.AUTOMATIC)
}
