/*
 * Passes the fee-alert on/off choice straight to the settings manager as a suspending call.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager

internal suspend fun setFeeAlertEnabled(
    manager: AttendanceSettingsManager,
    enabled: Boolean
) {
    manager.setFeeAlertEnabled(enabled)
}
