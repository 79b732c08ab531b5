/*
 * Hands the selected student branch id set, unchanged and possibly empty, to the settings
 * manager's suspending setter.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager

internal suspend fun saveStudentBranchIds(
    settingsManager: AttendanceSettingsManager,
    ids: Set<String>
) {
    settingsManager.setStudentBranchIds(ids)
}
