/*
 * Checks that AttendanceSettingsManager's setters are read back through its settings flow. Each
 * check takes the flow's first() value after a batch of writes. The first test also covers the
 * defaults and the cleaning of branch ids; the second covers values that are pinned to their
 * limits.
 */
package com.garvalin.chatbfaceattendance.core.settings

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttendanceSettingsManagerTest {
    private val manager = AttendanceSettingsManager(ApplicationProvider.getApplicationContext())

    @Test
    fun writtenSettingsAreReadBack() = runBlocking {
        // Before any setter runs, the first emitted value must equal a default
        // AttendanceSettings().
        assertEquals(AttendanceSettings(), manager.settings.first())
        manager.setAttendanceType(AttendanceType.AUTOMATIC)
        manager.setDelayMinutes(5)
        manager.setVoiceEnabled(false)
        manager.setDataPasswordEnabled(false)
        manager.setMaxStorageMb(250)
        // The set goes in with a padded entry and a blank one and comes back as exactly {"a",
        // "b"}, so entries are trimmed and blanks dropped.
        manager.setStudentBranchIds(setOf(" b", "a", ""))
        val read = manager.settings.first()
        assertEquals(AttendanceType.AUTOMATIC, read.attendanceType)
        assertEquals(5, read.delayMinutes)
        assertEquals(false, read.voiceEnabled)
        assertEquals(false, read.dataPasswordEnabled)
        assertEquals(250, read.maxStorageMb)
        assertEquals(setOf("a", "b"), read.studentBranchIds)
    }

    @Test
    fun outOfRangeValuesArePinned() = runBlocking {
        // These are traced as 90 to 60, -3 to 0, and 20 up to MIN_STORAGE_MB: each value is pinned
        // to its limit rather than rejected.
        manager.setDelayMinutes(90)
        manager.setDetectionDelaySeconds(-3)
        manager.setMaxStorageMb(20)
        val read = manager.settings.first()
        assertEquals(60, read.delayMinutes)
        assertEquals(0, read.detectionDelaySeconds)
        assertEquals(AttendanceSettingsManager.MIN_STORAGE_MB, read.maxStorageMb)
    }
}
