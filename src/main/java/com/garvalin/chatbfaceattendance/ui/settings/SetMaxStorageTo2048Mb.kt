/*
 * Suspends until the settings manager has set the maximum storage to a fixed 2048 megabytes.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager

internal suspend fun setMaxStorageTo2048Mb(settingsManager: AttendanceSettingsManager) {
    settingsManager.setMaxStorageMb(2048)
}
