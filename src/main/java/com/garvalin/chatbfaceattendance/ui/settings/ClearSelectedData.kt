/*
 * Clears one chosen category of local data, writes an outcome message, then reloads storage usage
 * and resets the in-progress flag. Results reach the caller only through its Compose MutableState
 * holders, not a return value; clearInProgress is only reset here.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import androidx.compose.runtime.MutableState
import com.garvalin.chatbfaceattendance.core.storage.StorageDataManager
import com.garvalin.chatbfaceattendance.core.storage.StorageUsage

internal suspend fun clearSelectedData(
    selectedAction: ClearDataAction,
    storageManager: StorageDataManager,
    resultMessage: MutableState<String?>,
    storageLoading: MutableState<Boolean>,
    storageUsage: MutableState<StorageUsage?>,
    clearInProgress: MutableState<Boolean>
) {
    // Each branch overwrites resultMessage; a failed clear still falls through to the refresh
    // below.
    when (selectedAction) {
        ClearDataAction.USERS -> {
            val result = storageManager.clearUsersData()

            resultMessage.value = if (result.success) {
                "${result.deletedUsers} user(s) cleared successfully."
            } else {
                "Unable to clear users data."
            }
        }

        ClearDataAction.ATTENDANCE -> {
            val result = storageManager.clearAttendanceData()

            resultMessage.value = if (result.success) {
                "${result.deletedRecords} attendance record(s) cleared successfully."
            } else {
                "Unable to clear attendance data."
            }
        }

        ClearDataAction.ALL -> {
            // Unlike the other actions, clearAllData yields a plain Boolean, so no count appears
            // in the message.
            val success = storageManager.clearAllData()

            resultMessage.value = if (success) {
                "All local users, face data and attendance data cleared successfully."
            } else {
                "Unable to clear all local data."
            }
        }
    }

    // Runs after success or failure alike, so the shown usage reflects whatever data remains.
    refreshStorage(
        storageManager = storageManager,
        storageLoading = storageLoading,
        storageUsage = storageUsage
    )

    // Reset last, so the in-progress state covers the usage refresh too.
    clearInProgress.value = false
}
