/*
 * Saves the delay as whole minutes by truncating toward zero, so 4.9 is stored as 4.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager

internal suspend fun saveDelayMinutes(
    settingsManager: AttendanceSettingsManager,
    value: Float
) {
    settingsManager.setDelayMinutes(value.toInt())
}
