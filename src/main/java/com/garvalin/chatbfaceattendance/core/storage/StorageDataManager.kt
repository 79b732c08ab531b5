/*
 * Estimates how much local storage the user and attendance data occupy, and deletes that data on
 * request. Every public method switches to the IO dispatcher and reads whole tables through the
 * database DAOs. The user figure sums UTF-8 string lengths, embedding sizes and on-disk image
 * sizes, while attendance rows add a fixed allowance each. Clearing removes image files first and
 * then rows; clearAllData chains both clears, and formatBytes renders a byte count for display.
 */
package com.garvalin.chatbfaceattendance.core.storage

import android.content.Context
import com.garvalin.chatbfaceattendance.data.local.AppDatabase
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StorageDataManager(
    context: Context,
    private val database: AppDatabase
) {
    /**
     * The application context outlives any Activity, and isAppOwnedFile uses it to find the
     * deletable storage roots.
     */
    private val appContext = context.applicationContext

    suspend fun calculateStorageUsage(): StorageUsage = withContext(Dispatchers.IO) {
        val students = database.studentDao().getAllStudentsForStorage()
        val embeddings = database.faceEmbeddingDao().getAllSamplesForStorage()
        val attendanceRecords = database.attendanceDao().getAllAttendanceForStorage()
        var usersStorageBytes = 0L
        var imageCount = 0

        students.forEach { student ->
            usersStorageBytes += utf8ByteCount(student.studentId)
            usersStorageBytes += utf8ByteCount(student.name)
            usersStorageBytes += utf8ByteCount(student.userType)
            usersStorageBytes += utf8ByteCount(student.profileImageUrl)
            usersStorageBytes += utf8ByteCount(student.memberCode)
            // A null embedding adds nothing; otherwise its size value is added as is.
            usersStorageBytes += student.faceEmbedding?.size?.toLong() ?: 0L
            val faceImagePath = student.faceImagePath
            if (!faceImagePath.isNullOrBlank()) {
                val imageFile = File(faceImagePath)
                // Missing paths and directories add no bytes and are not counted as images.
                if (imageFile.exists() && imageFile.isFile) {
                    usersStorageBytes += imageFile.length()
                    imageCount++
                }
            }
        }

        val seenEmbeddingPaths = mutableSetOf<String>()
        embeddings.forEach { embedding ->
            usersStorageBytes += utf8ByteCount(embedding.studentId)
            usersStorageBytes += utf8ByteCount(embedding.pose)
            usersStorageBytes += embedding.embedding?.size?.toLong() ?: 0L
            val imagePath = embedding.imagePath
            // Set.add returns false for a path already seen, so an image shared by several samples
            // is measured and counted once.
            if (imagePath.isNotBlank() && seenEmbeddingPaths.add(imagePath)) {
                val imageFile = File(imagePath)
                if (imageFile.exists() && imageFile.isFile) {
                    usersStorageBytes += imageFile.length()
                    imageCount++
                }
            }
        }

        var attendanceStorageBytes = 0L
        // Example: strings of 2, 3, 10, 0 and 0 bytes (nulls count 0) give 15 + 64 = 79 bytes for
        // that record.
        attendanceRecords.forEach { attendance ->
            attendanceStorageBytes += utf8ByteCount(attendance.studentId)
            attendanceStorageBytes += utf8ByteCount(attendance.studentName)
            attendanceStorageBytes += utf8ByteCount(attendance.attendanceDate)
            attendanceStorageBytes += utf8ByteCount(attendance.matchedPose)
            attendanceStorageBytes += utf8ByteCount(attendance.serverRecordId)
            // Fixed estimate for the non-string columns of each record
            attendanceStorageBytes += 64L
        }

        // Positional order: user bytes, attendance bytes, their sum, student count, image count,
        // record count, unsynced count.
        StorageUsage(
            usersStorageBytes,
            attendanceStorageBytes,
            usersStorageBytes + attendanceStorageBytes,
            students.size,
            imageCount,
            attendanceRecords.size,
            attendanceRecords.count { record -> !record.synced }
        )
    }

    suspend fun clearUsersData(): ClearUsersResult = withContext(Dispatchers.IO) {
        try {
            val students = database.studentDao().getAllStudentsForStorage()
            val embeddings = database.faceEmbeddingDao().getAllSamplesForStorage()
            // The set merges student and sample paths so each file is tried once, keeping
            // first-seen order.
            val imagePaths = linkedSetOf<String>()

            students.mapNotNull { it.faceImagePath?.takeIf(String::isNotBlank) }.forEach(imagePaths::add)
            embeddings.mapNotNull { it.imagePath.takeIf(String::isNotBlank) }.forEach(imagePaths::add)

            var deletedImagesCount = 0
            imagePaths.forEach { imagePath ->
                try {
                    val imageFile = File(imagePath)
                    // The checks short-circuit, so delete runs only on an existing regular file
                    // inside an app-owned root.
                    if (
                        imageFile.exists() &&
                        imageFile.isFile &&
                        isAppOwnedFile(imageFile) &&
                        imageFile.delete()
                    ) {
                        deletedImagesCount++
                    }
                } catch (e: Exception) {
                }
            }

            // Samples go before students. Any failure before or during these deletes returns
            // success false, even if some files are already gone.
            database.faceEmbeddingDao().deleteAllSamples()
            database.studentDao().deleteAllStudents()

            ClearUsersResult(
                true,
                students.size,
                deletedImagesCount
            )
        } catch (e: Exception) {
            // Failure reports only the flag, leaving the counts at their defaults.
            ClearUsersResult(false)
        }
    }

    suspend fun clearAttendanceData(): ClearAttendanceResult = withContext(Dispatchers.IO) {
        try {
            // The count is read before the delete, so it reports rows present at read time.
            val attendanceRecords = database.attendanceDao().getAllAttendanceForStorage()
            database.attendanceDao().deleteAllAttendance()
            ClearAttendanceResult(
                true,
                attendanceRecords.size
            )
        } catch (e: Exception) {
            ClearAttendanceResult(false)
        }
    }

    suspend fun clearAllData(): Boolean = withContext(Dispatchers.IO) {
        try {
            // The && short-circuits: if clearing users fails, attendance is left untouched.
            clearUsersData().success && clearAttendanceData().success
        } catch (e: Exception) {
            false
        }
    }

    suspend fun hasPendingAttendance(): Boolean = withContext(Dispatchers.IO) {
        // True when at least one record is still waiting to sync.
        database.attendanceDao().getPendingSyncRecords().isNotEmpty()
    }

    // Only files inside the app's own storage directories may be deleted
    private fun isAppOwnedFile(file: File): Boolean {
        return try {
            // Canonical paths resolve "..", so a path like filesDir/../x is judged by where it
            // really points.
            val filePath = file.canonicalPath
            val allowedRoots = listOf(
                appContext.filesDir.canonicalPath,
                appContext.cacheDir.canonicalPath,
                appContext.getExternalFilesDir(null)?.canonicalPath
            )
            // Adding the separator keeps a sibling such as "files2" from matching a root "files".
            // A null external dir, when unavailable, never matches.
            allowedRoots.any { rootPath ->
                rootPath != null && filePath.startsWith(rootPath + File.separator)
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun utf8ByteCount(value: String?): Long {
        // Counts encoded bytes, not characters: "é" adds 2, null adds 0.
        return value?.toByteArray(Charsets.UTF_8)?.size?.toLong() ?: 0L
    }

    companion object {
        fun formatBytes(bytes: Long): String {
            // Zero and negative counts both show as "0 KB".
            if (bytes <= 0L) return "0 KB"
            // Example: 1536 bytes gives 1.5 KB, under 1 MB, so "1.50 KB"; 500 bytes falls through
            // to "500 B". The default locale may print a comma as the decimal mark.
            val kilobytes = bytes / 1024.0
            val megabytes = kilobytes / 1024.0
            val gigabytes = megabytes / 1024.0
            return when {
                gigabytes >= 1 -> String.format(Locale.getDefault(), "%.2f GB", gigabytes)
                megabytes >= 1 -> String.format(Locale.getDefault(), "%.2f MB", megabytes)
                kilobytes >= 1 -> String.format(Locale.getDefault(), "%.2f KB", kilobytes)
                else -> "$bytes B"
            }
        }
    }
}
