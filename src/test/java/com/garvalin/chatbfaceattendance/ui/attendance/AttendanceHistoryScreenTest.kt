/*
 * Checks AttendanceHistoryScreen and UserAttendanceHistoryScreen against rows made by the row
 * helper, with a StandInBackend for the day's upload. setUp starts the backend, signs in and
 * replaces all attendance with four rows: two sessions of s1 and one of s2 today, and one of s3
 * yesterday. The tests drive the day list, the search, the previous-day arrow and the Sync button
 * through the UI, and read uploads back with cloudAttendance.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.network.attendance.AttendanceSyncRepository
import com.garvalin.chatbfaceattendance.sync.cloudAttendance
import com.garvalin.chatbfaceattendance.sync.row
import com.garvalin.chatbfaceattendance.testing.StandInBackend
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AttendanceHistoryScreenTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is the database kept for the whole process, so setUp deletes all attendance before
     * inserting.
     */
    private val database = DatabaseProvider.getDatabase(context)
    private val dao = database.attendanceDao()
    private val today = LocalDate.now()
    private lateinit var backend: StandInBackend

    @Before fun setUp() = runBlocking {
        backend = StandInBackend.start()
        StandInBackend.signIn(context)
        dao.deleteAllAttendance()
        // s1 gets a closed session from hour 9 to 11 and an open one from hour 13, which the day
        // list shows as 2 sessions.
        dao.insertAttendance(row("s1", "Asha Rao", today, 9, checkOutHour = 11))
        dao.insertAttendance(row("s1", "Asha Rao", today, 13))
        dao.insertAttendance(row("s2", "Bala Iyer", today, 10))
        dao.insertAttendance(row("s3", "Chitra Das", today.minusDays(1), 9))
        // Unit makes setUp return Unit instead of the last insert's id, because JUnit needs a void
        // method.
        Unit
    }

    @After fun tearDown() = backend.stop()

    private fun showHistory(onOpen: (String, String) -> Unit = { _, _ -> }) = compose.setContent {
        AttendanceHistoryScreen(dao, AttendanceSyncRepository(context, database), {}, onOpen)
    }

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun listsEachDaysUsersSearchesAndUploadsTheDay() {
        var opened: Pair<String, String>? = null
        showHistory { id, name -> opened = id to name }
        // Today shows s1 and s2; Chitra Das belongs to yesterday and must not appear.
        waitForText("2 sessions")
        compose.onNodeWithText("Bala Iyer").assertExists()
        compose.onNodeWithText("Chitra Das").assertDoesNotExist()

        // The search narrows the list by name, so "bal" hides Asha Rao.
        compose.onNode(hasSetTextAction()).performTextInput("bal")
        compose.onNodeWithText("Asha Rao").assertDoesNotExist()
        compose.onNodeWithText("Bala Iyer").performClick()
        assertEquals("s2" to "Bala Iyer", opened)
        compose.onNodeWithContentDescription("Clear search").performClick()

        // Clicking the second '‹' node moves the list to yesterday, where only Chitra Das appears.
        compose.onAllNodesWithText("‹")[1].performClick()
        waitForText("Chitra Das")
        compose.onNodeWithText("Asha Rao").assertDoesNotExist()

        // Sync uploads only the shown day: yesterday's single row reaches the backend, while
        // today's three rows stay pending.
        compose.onNodeWithText("Sync").performClick()
        waitForText("Synced 1 attendance records")
        assertEquals(listOf("Chitra Das"), cloudAttendance(context, today.minusDays(1)).map { it.studentName })
        assertEquals(3, runBlocking { dao.getPendingSyncCount() })
    }

    @Test fun syncWithBackendStoppedReportsTheFailureAndKeepsRowsPending() {
        backend.stop()
        // Setting the stopped server's URL again makes the upload fail on the connection.
        System.setProperty(StandInBackend.URL_PROPERTY, backend.url) // the stopped server's address
        showHistory()
        compose.onNodeWithText("Sync").performClick()
        waitForText("Network error")
        // After the failure all four rows are still pending.
        assertEquals(4, runBlocking { dao.getPendingSyncCount() })
    }

    @Test fun userHistoryShowsThatUsersSessionsPerDay() {
        compose.setContent { UserAttendanceHistoryScreen("s1", "Asha Rao", dao) {} }
        waitForText("Session 2")
        // The open session from hour 13 shows a dash for its check-out.
        compose.onNodeWithText("Check-out: —").assertExists()
        compose.onAllNodesWithText("‹")[1].performClick()
        // Going back a day shows no sessions, because s1 has rows only today.
        waitForText("No sessions for this day.")
    }
}
