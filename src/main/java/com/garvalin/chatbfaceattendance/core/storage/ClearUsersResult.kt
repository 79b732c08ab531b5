/*
 * Reports whether clearing users succeeded, with counts of deleted users and images.
 */
package com.garvalin.chatbfaceattendance.core.storage

data class ClearUsersResult(
    val success: Boolean,
    val deletedUsers: Int = 0,
    val deletedImages: Int = 0
)
