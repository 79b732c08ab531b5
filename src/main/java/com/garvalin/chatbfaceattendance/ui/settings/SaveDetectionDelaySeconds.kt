/*
 * Rounds a float delay to whole seconds before saving it, so 2.4 becomes 2 and 2.5 becomes 3,
 * while NaN throws an exception.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import kotlin.math.roundToInt

internal suspend fun saveDetectionDelaySeconds(
    settingsManager: AttendanceSettingsManager,
    value: Float
) {
    settingsManager.setDetectionDelaySeconds(value.roundToInt())
}
