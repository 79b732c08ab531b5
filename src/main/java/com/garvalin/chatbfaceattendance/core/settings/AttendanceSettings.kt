/*
 * Immutable snapshot of attendance preferences; every field has a default, so AttendanceSettings()
 * is already a complete configuration and edits go through copy().
 */
package com.garvalin.chatbfaceattendance.core.settings

data class AttendanceSettings(
    val delayMinutes: Int = 2,
    val detectionDelaySeconds: Int = 0,
    val attendanceType: AttendanceType = AttendanceType.CHECK_IN_ONLY,
    val voiceEnabled: Boolean = true,
    val feeAlertEnabled: Boolean = true,
    val feeAlertVoiceEnabled: Boolean = true,
    val dataPasswordEnabled: Boolean = true,
    val maxStorageMb: Int = AttendanceSettingsManager.DEFAULT_MAX_STORAGE_MB,
    val studentBranchIds: Set<String> = emptySet(),
    val staffBranchIds: Set<String> = emptySet(),
)
