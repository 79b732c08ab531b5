/*
 * Describes the progress of importing users of one type: the page reached, counts fetched,
 * imported and skipped, and a message.
 */
package com.garvalin.chatbfaceattendance.data.repository

import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUserType

data class ImportProgress(
    val type: ImportUserType,
    val page: Int,
    val fetchedCount: Int,
    val importedCount: Int,
    val skippedCount: Int,
    val message: String
)
