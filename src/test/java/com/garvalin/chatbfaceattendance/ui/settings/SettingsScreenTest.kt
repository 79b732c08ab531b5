package com.garvalin.chatbfaceattendance.ui.settings

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettings
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceType
import com.garvalin.chatbfaceattendance.core.settings.attendanceSettingsDataStore
import com.garvalin.chatbfaceattendance.data.local.AttendanceEntity
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.testing.StandInBackend
import com.garvalin.chatbfaceattendance.testing.TestDatabase
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the database is first opened inside a test, after the reset has run.
     */
    private val database by lazy { DatabaseProvider.getDatabase(context) }

    @Before
    fun forgetEarlierDatabase() = TestDatabase.reset()

    // The settings DataStore outlives the test (one per process), so no test leaves its values behind.
    @After
    fun forgetSettings() {
        runBlocking { context.attendanceSettingsDataStore.edit { it.clear() } }
    }

    private fun show() = compose.setContent { SettingsScreen(database, onBack = {}) }

    /**
     * Scrolls the node into view first, so labels further down the screen can be clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls for up to 10 seconds for any node whose text contains the string.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun settingsChangedOnTheScreenAreReadBackByANewManager() {
        // Cleared at the start as well, so the expected values below don't depend on anything
        // written earlier in the process.
        forgetSettings()
        show()
        click("Automatic check-out")
        // Each click flips a switch or picks an option. The expected object below holds the value
        // each one should end with.
        listOf("Voice announcements", "Pending fee alert", "Fee alert voice", "Data password", "1024 MB").forEach(::click)
        // The sliders are the nodes carrying range info, in screen order. Setting the first to 5
        // and the second to 3 is read back as delayMinutes and detectionDelaySeconds.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        val expected = AttendanceSettings(
            delayMinutes = 5,
            detectionDelaySeconds = 3,
            attendanceType = AttendanceType.AUTOMATIC,
            voiceEnabled = false,
            feeAlertEnabled = false,
            feeAlertVoiceEnabled = false,
            dataPasswordEnabled = false,
            maxStorageMb = 1024
        )
        // Polls because the screen saves asynchronously. A new manager each time reads the stored
        // values, not the screen's own state.
        compose.waitUntil(10_000) { runBlocking { AttendanceSettingsManager(context).settings.first() } == expected }
    }

    @Test
    fun branchListsComeFromTheBackendAndTheChoiceIsSaved() {
        // The backend is stopped in finally, so a timed-out wait still shuts it down.
        val backend = StandInBackend.start()
        try {
            StandInBackend.signIn(context)
            show()
            // North Campus shows once in each of the two branch lists. Waiting for two nodes means
            // both lists have loaded.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("North Campus").fetchSemanticsNodes().size == 2 }
            // The first North Campus node sets the student branches and the second South Campus
            // node sets the staff branches, matching the asserted sets.
            compose.onAllNodesWithText("North Campus")[0].performScrollTo().performClick()
            compose.onAllNodesWithText("South Campus")[1].performScrollTo().performClick()
            compose.waitUntil(10_000) {
                val read = runBlocking { AttendanceSettingsManager(context).settings.first() }
                read.studentBranchIds == setOf("br_north") && read.staffBranchIds == setOf("br_south")
            }
        } finally {
            backend.stop()
        }
    }

    @Test
    fun storageShowsFiguresAndClearingEmptiesAttendanceThenUsers() {
        // ISO date text, the same form the date queries below are given.
        val today = LocalDate.now().toString()
        val students = database.studentDao()
        val attendance = database.attendanceDao()
        runBlocking {
            students.saveStudent(StudentEntity(studentId = "s1", name = "Asha"))
            attendance.insertAttendance(AttendanceEntity(studentId = "s1", studentName = "Asha", attendanceDate = today, similarity = 0.9f, matchedPose = "FRONT"))
        }
        // The user count is read from the DAO rather than written in, so the expected "Users: n ("
        // text follows whatever the reset database holds.
        val userCount = runBlocking { students.getAllStudentsForStorage().size }
        show()
        waitForText("Users: $userCount (")

        // Attendance is cleared first. Users must survive it, so the student count stays the same.
        clear("Clear attendance records")
        waitForText("attendance record(s) cleared successfully.")
        runBlocking {
            assertTrue(attendance.getAllAttendanceForStorage().isEmpty())
            // The observed count of today's unique student users drops to 0 once the rows are
            // gone.
            assertEquals(0, attendance.observeUniqueUsersForDateAndType(today, "STUDENT").first())
            assertEquals(userCount, students.getAllStudentsForStorage().size)
        }

        clear("Clear users and face data")
        waitForText("user(s) cleared successfully.")
        runBlocking {
            assertTrue(students.getAllStudentsForStorage().isEmpty())
            assertEquals(0, students.observeUserCountByType("STUDENT").first())
        }
    }

    /**
     * Opens CLEAR DATA, picks one option and confirms with OK.
     */
    private fun clear(choice: String) {
        click("CLEAR DATA")
        compose.onNodeWithText(choice).performClick()
        compose.onNodeWithText("OK").performClick()
    }

    @Test
    fun deviceIdIsShownAndCopied() {
        show()
        waitForText("FACE-")
        // Takes the node's first Text entry, which is the whole displayed device ID.
        val shown = compose.onNode(hasText("FACE-", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        compose.onNodeWithContentDescription("Copy Device ID").performScrollTo().performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A missing clip turns into the string "null" and fails the comparison.
        assertEquals(shown, clipboard.primaryClip?.getItemAt(0)?.text.toString())
    }
}
