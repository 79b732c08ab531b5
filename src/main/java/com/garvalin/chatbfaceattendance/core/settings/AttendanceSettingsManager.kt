/*
 * Supplies a Preferences DataStore stored under "attendance_settings" and parses stored
 * comma-separated ids, e.g. " a, ,b,a" becomes {a, b} and null becomes an empty set.
 */
/*
 * Keeps the attendance settings in a Preferences DataStore and exposes them as one Flow of
 * AttendanceSettings. On read, every missing key falls back to a default. Each setter clamps or
 * normalises its value before writing it in its own edit transaction, and DataStore then sends an
 * updated AttendanceSettings to collectors of settings. Branch id sets are stored as one
 * comma-joined string per key and turned back into sets by toIdSet.
 */
package com.garvalin.chatbfaceattendance.core.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared once at top level so every Context shares a single DataStore for this name.
 */
internal val Context.attendanceSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "attendance_settings")

/** Parses a comma-separated id list, trimming entries and dropping blank ones. */
internal fun String?.toIdSet(): Set<String> = (this ?: "")
    .split(',')
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .toSet()

class AttendanceSettingsManager(private val context: Context) {

    /**
     * The detection delay is clamped to 0..10 again on read, so any stored value still comes out
     * in range. Delay minutes and storage size are not clamped here. Attendance type is matched by
     * enum name, so an absent or unknown name yields CHECK_IN_ONLY.
     */
    val settings: Flow<AttendanceSettings> = context.attendanceSettingsDataStore.data.map { preferences ->
        AttendanceSettings(
            delayMinutes = preferences[KEY_DELAY_MINUTES] ?: 2,
            detectionDelaySeconds = (preferences[KEY_DETECTION_DELAY_SECONDS] ?: 0).coerceIn(0, 10),
            attendanceType = AttendanceType.entries.find { it.name == preferences[KEY_ATTENDANCE_TYPE] } ?: AttendanceType.CHECK_IN_ONLY,
            voiceEnabled = preferences[KEY_VOICE_ENABLED] ?: true,
            feeAlertEnabled = preferences[KEY_FEE_ALERT_ENABLED] ?: true,
            feeAlertVoiceEnabled = preferences[KEY_FEE_ALERT_VOICE_ENABLED] ?: true,
            dataPasswordEnabled = preferences[KEY_DATA_PASSWORD_ENABLED] ?: true,
            maxStorageMb = preferences[KEY_MAX_STORAGE_MB] ?: DEFAULT_MAX_STORAGE_MB,
            studentBranchIds = preferences[KEY_STUDENT_BRANCH_IDS].toIdSet(),
            staffBranchIds = preferences[KEY_STAFF_BRANCH_IDS].toIdSet()
        )
    }

    suspend fun setDelayMinutes(minutes: Int) {
        // Out-of-range input is pinned, not rejected: 90 is stored as 60 and -5 as 0.
        val safeMinutes = minutes.coerceIn(0, 60)
        context.attendanceSettingsDataStore.edit { it[KEY_DELAY_MINUTES] = safeMinutes }
    }

    suspend fun setDetectionDelaySeconds(seconds: Int) {
        // Uses the same 0..10 range as the read-side clamp, so a value written here reads back
        // unchanged.
        context.attendanceSettingsDataStore.edit {
            it[KEY_DETECTION_DELAY_SECONDS] = seconds.coerceIn(0, 10)
        }
    }

    suspend fun setAttendanceType(type: AttendanceType) {
        // The name is stored, not the ordinal, because the settings flow finds the constant by
        // matching name.
        context.attendanceSettingsDataStore.edit { it[KEY_ATTENDANCE_TYPE] = type.name }
    }

    suspend fun setVoiceEnabled(enabled: Boolean) {
        context.attendanceSettingsDataStore.edit { it[KEY_VOICE_ENABLED] = enabled }
    }

    suspend fun setFeeAlertEnabled(enabled: Boolean) {
        context.attendanceSettingsDataStore.edit { it[KEY_FEE_ALERT_ENABLED] = enabled }
    }

    suspend fun setFeeAlertVoiceEnabled(enabled: Boolean) {
        context.attendanceSettingsDataStore.edit { it[KEY_FEE_ALERT_VOICE_ENABLED] = enabled }
    }

    suspend fun setDataPasswordEnabled(enabled: Boolean) {
        context.attendanceSettingsDataStore.edit { it[KEY_DATA_PASSWORD_ENABLED] = enabled }
    }

    suspend fun setMaxStorageMb(megabytes: Int) {
        // For example, 20 is stored as 50 and 20000 as 10000; DEFAULT_MAX_STORAGE_MB of 500
        // already lies within these bounds.
        val safeValue = megabytes.coerceIn(MIN_STORAGE_MB, MAX_STORAGE_MB)
        context.attendanceSettingsDataStore.edit { it[KEY_MAX_STORAGE_MB] = safeValue }
    }

    suspend fun setStudentBranchIds(branchIds: Set<String>) {
        setBranchIds(KEY_STUDENT_BRANCH_IDS, branchIds)
    }

    suspend fun setStaffBranchIds(branchIds: Set<String>) {
        setBranchIds(KEY_STAFF_BRANCH_IDS, branchIds)
    }

    /**
     * Trims, drops blanks, removes duplicates and sorts before joining, so {" b", "a", ""} is
     * stored as "a,b". An empty set is stored as an empty string.
     */
    private suspend fun setBranchIds(key: Preferences.Key<String>, branchIds: Set<String>) {
        context.attendanceSettingsDataStore.edit {
            it[key] = branchIds
                .map { id -> id.trim() }
                .filter { id -> id.isNotBlank() }
                .distinct()
                .sorted()
                .joinToString(",")
        }
    }

    companion object {
        /**
         * These string names identify the stored values, so renaming one makes earlier saved
         * values unreachable.
         */
        private val KEY_DELAY_MINUTES = intPreferencesKey("attendance_delay_minutes")
        private val KEY_DETECTION_DELAY_SECONDS = intPreferencesKey("detection_delay_seconds")
        private val KEY_ATTENDANCE_TYPE = stringPreferencesKey("attendance_type")
        private val KEY_VOICE_ENABLED = booleanPreferencesKey("attendance_voice_enabled")
        private val KEY_FEE_ALERT_ENABLED = booleanPreferencesKey("fee_alert_enabled")
        private val KEY_FEE_ALERT_VOICE_ENABLED = booleanPreferencesKey("fee_alert_voice_enabled")
        private val KEY_DATA_PASSWORD_ENABLED = booleanPreferencesKey("data_password_enabled")
        private val KEY_MAX_STORAGE_MB = intPreferencesKey("maximum_local_storage_mb")
        private val KEY_STUDENT_BRANCH_IDS = stringPreferencesKey("student_branch_ids")
        private val KEY_STAFF_BRANCH_IDS = stringPreferencesKey("staff_branch_ids")

        /**
         * These bounds apply only when writing through setMaxStorageMb.
         */
        const val MIN_STORAGE_MB = 50
        const val MAX_STORAGE_MB = 10000
        const val DEFAULT_MAX_STORAGE_MB = 500
    }
}
