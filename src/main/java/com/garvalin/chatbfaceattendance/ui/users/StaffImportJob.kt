/*
 * Runs a staff import and reflects it in Compose states. Every progress update replaces
 * importProgress, a successful result lands in importResult, and a failure lands in importError.
 */
package com.garvalin.chatbfaceattendance.ui.users

import androidx.compose.runtime.MutableState
import com.garvalin.chatbfaceattendance.data.network.importusers.UserImportResult
import com.garvalin.chatbfaceattendance.data.repository.ImportProgress
import com.garvalin.chatbfaceattendance.data.repository.UserImportRepository

/**
 * importInProgress is set false whichever way the result goes. A null exception message falls back
 * to fixed text. Earlier result or error values remain unless the caller resets them.
 */
internal class StaffImportJob(private val repository: UserImportRepository, private val importProgress: MutableState<ImportProgress?>, private val importResult: MutableState<UserImportResult?>, private val importError: MutableState<String?>, private val importInProgress: MutableState<Boolean>) { suspend fun run() { val result = repository.importStaff { progress -> importProgress.value = progress }; if (result.isSuccess) importResult.value = result.getOrThrow(); result.exceptionOrNull()?.let { importError.value = it.message ?: "Staff import failed." }; importInProgress.value = false } }
