/*
 * Returns the storage usage that StorageDataManager calculates, with no processing of its own.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

import com.garvalin.chatbfaceattendance.core.storage.StorageDataManager
import com.garvalin.chatbfaceattendance.core.storage.StorageUsage

internal suspend fun loadStorageUsage(
    storageDataManager: StorageDataManager
): StorageUsage {
    return storageDataManager.calculateStorageUsage()
}
