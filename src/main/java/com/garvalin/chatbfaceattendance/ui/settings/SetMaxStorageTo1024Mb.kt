/*
 * Suspends until the settings manager has set the maximum storage to a fixed 1024 megabytes.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager

internal suspend fun setMaxStorageTo1024Mb(settingsManager: AttendanceSettingsManager) {
    settingsManager.setMaxStorageMb(1024)
}
