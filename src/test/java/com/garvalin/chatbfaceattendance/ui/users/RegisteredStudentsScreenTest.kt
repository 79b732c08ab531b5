package com.garvalin.chatbfaceattendance.ui.users

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.local.FaceEmbeddingEntity
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.testing.StandInBackend
import com.garvalin.chatbfaceattendance.testing.TestDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisteredStudentsScreenTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val database by lazy { DatabaseProvider.getDatabase(context) }
    private val dao by lazy { database.studentDao() }
    private val settings = AttendanceSettingsManager(context)
    /**
     * Null when no backend is running, which the After step allows for.
     */
    private var backend: StandInBackend? = null
    private var enrolled: StudentEntity? = null

    @Before fun openScreen() {
        TestDatabase.reset()
        compose.setContent { RegisteredStudentsScreen({}, { enrolled = it }, {}, {}) }
    }

    @After fun stopBackend() = runBlocking {
        backend?.stop()
        settings.setStudentBranchIds(emptySet())
        settings.setStaffBranchIds(emptySet())
    }

    /**
     * Sets the branch sets after signing in, before any import is started.
     */
    private fun signIn(studentBranches: Set<String>, staffBranches: Set<String>) = runBlocking {
        backend = StandInBackend.start()
        StandInBackend.signIn(context)
        settings.setStudentBranchIds(studentBranches)
        settings.setStaffBranchIds(staffBranches)
    }

    /**
     * Opens Import, picks the user type, and waits up to 30 seconds for the outcome text. It
     * dismisses with Done on success and with OK on any other outcome.
     */
    private fun import(type: String, outcome: String) {
        compose.onNodeWithText("Import").performClick()
        compose.onNodeWithText(type).performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText(outcome).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(if (outcome == "Done") "Done" else "OK").performClick()
    }

    /**
     * Returns the given names that are on screen, in argument order, which the list assertions
     * rely on.
     */
    private fun shown(vararg names: String) = names.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }

    @Test fun importsTheChosenBranchStudentsWithCoursesAndKeepsEnrolledFaces() {
        signIn(setOf("br_north"), emptySet())
        import("Students", "Done")
        val students = runBlocking { dao.getAllStudentsForStorage() }
        assertEquals(54, students.size)
        assertTrue(students.all { it.userType == "STUDENT" && "br_north" in it.branchIds })
        assertEquals("Morning Yoga", students.single { it.studentId == "stu_001" }.courseNames)
        assertEquals("Classical Dance", students.single { it.studentId == "stu_060" }.courseNames)

        runBlocking {
            // Marks stu_001 as enrolled and saves one face sample. The second import must leave
            // both untouched.
            dao.saveStudent(students.single { it.studentId == "stu_001" }.copy(faceRegistered = true, faceImagePath = "front.jpg"))
            database.faceEmbeddingDao().saveSample(FaceEmbeddingEntity(studentId = "stu_001", pose = "FRONT", imagePath = "front.jpg", embedding = ByteArray(8)))
        }
        import("Students", "Done")
        runBlocking {
            assertTrue(dao.getStudentById("stu_001")!!.faceRegistered)
            // Exactly the one saved sample remains after the re-import.
            assertEquals(1, database.faceEmbeddingDao().getSampleCount("stu_001"))
        }
    }

    @Test fun importsStaff() {
        signIn(emptySet(), setOf("br_north", "br_south"))
        import("Staff", "Done")
        val staff = runBlocking { dao.getAllStudentsForStorage() }
        assertEquals(listOf("stf_001", "stf_002", "stf_003", "stf_004"), staff.filter { it.userType == "STAFF" }.map { it.studentId }.sorted())
        // The total of 4 also shows that no students come in while the student branch set is
        // empty.
        assertEquals(4, staff.size)
    }

    @Test fun failedImportsShowTheFailureDialog() {
        // With no student branch chosen, the student import stops with this message. Stopping the
        // backend afterwards makes the staff import fail.
        signIn(emptySet(), setOf("br_north"))
        import("Students", "Student branches are available. Please select a branch in Settings before importing.")
        backend!!.stop()
        backend = null
        import("Staff", "Import Failed")
        // Neither attempt stored any user.
        assertEquals(0, runBlocking { dao.getTotalUserCount() })
    }

    @Test fun searchAndFiltersNarrowTheListAndDeleteAsksFirst() {
        runBlocking {
            // Seeded straight into the database; no backend is needed for the list.
            dao.saveStudents(listOf(
                StudentEntity("s1", "Asha Rao", memberCode = "STU-1", branchNames = "North Campus", faceRegistered = true),
                StudentEntity("s2", "Ravi Kumar", memberCode = "STU-2", branchNames = "South Campus"),
                StudentEntity("t1", "Farah Khan", userType = "STAFF", memberCode = "STF-1", branchNames = "North Campus, South Campus")
            ))
        }
        val all = arrayOf("Asha Rao", "Farah Khan", "Ravi Kumar")
        compose.waitUntil(5_000) { shown(*all).size == 3 }
        // The search box is the only text field on screen.
        compose.onNode(hasSetTextAction()).performTextInput("ravi")
        assertEquals(listOf("Ravi Kumar"), shown(*all))
        compose.onNode(hasSetTextAction()).performTextClearance()

        // Clears earlier filters before choosing one chip, so each check below tests a single
        // filter.
        fun filter(chip: String) {
            compose.onNodeWithContentDescription("Filter users").performClick()
            compose.onNodeWithText("Clear all").performClick()
            compose.onNodeWithContentDescription("Filter users").performClick()
            compose.onNodeWithText(chip).performClick()
            compose.onNodeWithText("Apply").performClick()
        }
        filter("Staff")
        assertEquals(listOf("Farah Khan"), shown(*all))
        filter("Registered")
        assertEquals(listOf("Asha Rao"), shown(*all))
        filter("South Campus")
        // Farah's branchNames lists both campuses, so South Campus matches her as well as Ravi.
        assertEquals(listOf("Farah Khan", "Ravi Kumar"), shown(*all))
        filter("Not registered")
        // Asha is the only one with faceRegistered set, so she is the only one left out.
        assertEquals(listOf("Farah Khan", "Ravi Kumar"), shown(*all))

        // Narrows the list to Ravi, so the one User options button belongs to him.
        compose.onNode(hasSetTextAction()).performTextInput("Ravi")
        compose.onNodeWithContentDescription("User options").performClick()
        compose.onNodeWithText("Improve Recognition").performClick()
        assertEquals("s2", enrolled?.studentId)
        compose.onNodeWithContentDescription("User options").performClick()
        compose.onNodeWithText("Delete User").performClick()
        compose.onNodeWithText("Delete User?").assertExists()
        // The row is still stored while the confirmation is open.
        assertNotNull(runBlocking { dao.getStudentById("s2") })
        compose.onNodeWithText("Delete").performClick()
        // Waits until the row is gone from both the database and the list.
        compose.waitUntil(5_000) { runBlocking { dao.getStudentById("s2") } == null && shown("Ravi Kumar").isEmpty() }
    }
}
