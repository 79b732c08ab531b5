/*
 * Suspends until the settings manager has set the maximum storage to a fixed 500 megabytes.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager

internal suspend fun setMaxStorageTo500Mb(settingsManager: AttendanceSettingsManager) {
    settingsManager.setMaxStorageMb(500)
}
