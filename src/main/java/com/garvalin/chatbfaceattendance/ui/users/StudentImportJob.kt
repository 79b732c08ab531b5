/*
 * Runs a student import and mirrors it into Compose states. Each progress callback overwrites
 * importProgress, success stores the result, and failure stores a message.
 */
package com.garvalin.chatbfaceattendance.ui.users

import androidx.compose.runtime.MutableState
import com.garvalin.chatbfaceattendance.data.network.importusers.UserImportResult
import com.garvalin.chatbfaceattendance.data.repository.ImportProgress
import com.garvalin.chatbfaceattendance.data.repository.UserImportRepository

/**
 * importInProgress turns false after either outcome, so callers set it true before run. An
 * exception without a message stores the fallback text. importResult and importError are never
 * cleared here.
 */
internal class StudentImportJob(private val repository: UserImportRepository, private val importProgress: MutableState<ImportProgress?>, private val importResult: MutableState<UserImportResult?>, private val importError: MutableState<String?>, private val importInProgress: MutableState<Boolean>) { suspend fun run() { val result = repository.importStudents { progress -> importProgress.value = progress }; if (result.isSuccess) importResult.value = result.getOrThrow(); result.exceptionOrNull()?.let { importError.value = it.message ?: "Student import failed." }; importInProgress.value = false } }
