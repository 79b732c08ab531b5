/*
 * Runs one attendance upload for the selected date while driving shared Compose state. It raises
 * the syncing flag, seeds progress from the loaded list, lets the repository callback update the
 * counts, then writes a summary message and always lowers the flag.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

import androidx.compose.runtime.MutableState
import com.garvalin.chatbfaceattendance.data.local.AttendanceEntity
import com.garvalin.chatbfaceattendance.data.network.attendance.AttendanceSyncRepository
import java.time.LocalDate

/**
 * 触发「同步考勤」：
 * - 调用 [AttendanceSyncRepository.syncAttendanceForDate]；
 * - 同步过程中更新进度计数；
 * - 结束（无论成功失败）后清除同步状态、写入结果文案。
 */
internal class AttendanceSyncAction(
    private val attendanceSyncRepository: AttendanceSyncRepository,
    private val isSyncing: MutableState<Boolean>,
    private val syncCurrent: MutableState<Int>,
    private val attendanceRecords: MutableState<List<AttendanceEntity>>,
    private val syncTotal: MutableState<Int>,
    private val syncMessage: MutableState<String?>,
    private val selectedDate: MutableState<LocalDate>,
) {
    suspend operator fun invoke() {
        isSyncing.value = true
        syncCurrent.value = 0
        // The loaded record count is the first total shown, so progress has a denominator before
        // the repository's first callback replaces it.
        syncTotal.value = attendanceRecords.value.size
        syncMessage.value = null
        try {
            val result = attendanceSyncRepository.syncAttendanceForDate(
                selectedDate.value.toString(),
                AttendanceSyncRepository.DEFAULT_BATCH_SIZE,
            ) { current, total ->
                syncCurrent.value = current
                syncTotal.value = total
            }
            // 同步结束后写回统计文案：无记录 / 全成功 / 部分成功 / 全失败 四种
            syncMessage.value = when {
                result.total == 0 -> result.message ?: "No attendance to sync."
                result.failed == 0 -> "Synced ${result.uploaded} attendance records"
                // Branches are tried in order: total 3, uploaded 1, failed 2 skips the first two
                // and yields "1 synced • 2 failed".
                result.uploaded > 0 -> "${result.uploaded} synced • ${result.failed} failed"
                else -> result.message ?: "Unable to sync attendance."
            }
        } catch (e: Exception) {
            // A null or blank exception message falls back to the generic text.
            syncMessage.value = e.message?.takeIf { it.isNotBlank() }
                ?: "Unable to sync attendance."
        } finally {
            isSyncing.value = false
        }
    }
}
