/*
 * Hands the selected staff branch id set, unchanged and possibly empty, to the settings manager's
 * suspending setter.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager

internal suspend fun saveStaffBranchIds(
    settingsManager: AttendanceSettingsManager,
    ids: Set<String>
) {
    settingsManager.setStaffBranchIds(ids)
}
