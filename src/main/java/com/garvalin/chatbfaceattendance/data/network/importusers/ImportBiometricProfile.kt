/*
 * Holds a user's device-side biometric identity and its sync state, with every field nullable.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class ImportBiometricProfile(
    val deviceUserId: String?,
    val deviceUserCode: String?,
    val deviceRoleCode: String?,
    val deviceRoleName: String?,
    val preferredSetupId: String?,
    val syncStatus: String?,
    val lastSyncedAt: String?,
    val lastSyncError: String?
)
