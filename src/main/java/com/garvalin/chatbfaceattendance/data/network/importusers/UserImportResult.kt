/*
 * Counts from one user import of a given type; failedCount defaults to zero.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class UserImportResult(
    val type: ImportUserType,
    val totalFound: Int,
    val importedCount: Int,
    val skippedCount: Int,
    val failedCount: Int = 0
)
