package com.garvalin.chatbfaceattendance.ui.users

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUsersApiClient
import com.garvalin.chatbfaceattendance.data.repository.CreateStudentRepository
import com.garvalin.chatbfaceattendance.testing.StandInBackend
import com.garvalin.chatbfaceattendance.testing.TestDatabase
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddStudentScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the DAO from the database as it stands after the reset.
     */
    private val dao get() = DatabaseProvider.getDatabase(context).studentDao()
    private lateinit var backend: StandInBackend
    /**
     * Set only by onStudentCreated, so it shows whether the screen reported success.
     */
    private var created = false

    @Before fun signIn() {
        TestDatabase.reset()
        backend = StandInBackend.start()
        StandInBackend.signIn(context)
    }

    @After fun stopBackend() = backend.stop()

    private fun openScreen() {
        compose.setContent { AddStudentScreen(onBack = {}, onStudentCreated = { created = true }) }
        // Course choices are needed by the next steps, so the test waits until the loading text
        // has gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Loading courses...").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Two nodes carry "Add Student"; the second is the one that submits the form.
     */
    private fun addStudent() = compose.onAllNodesWithText("Add Student")[1].performScrollTo().performClick()

    private fun pickBirthDate() {
        compose.onNodeWithContentDescription("Select Date of Birth").performScrollTo().performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 4 is May, giving the 2012-05-15 asserted below.
        dialog.updateDate(2012, 4, 15)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the dialog's callback, so the chosen date reaches the screen
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun createsTheStudentWithGalleryPhotoAndCourseOnTheBackendAndInTheUserList() {
        openScreen()
        // Clicks the clickable node under the Morning Yoga text, reached in the unmerged tree, to
        // open the course choice. Classical Dance is picked next, and 1500 must then appear.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Morning Yoga")), useUnmergedTree = true).performScrollTo().performClick()
        compose.onNodeWithText("Classical Dance").performClick()
        compose.onNodeWithText("1500").assertExists()
        compose.onNodeWithText("Student Name").performTextInput("Zoya Fernandes")
        compose.onNodeWithText("Female").performScrollTo().performClick()
        pickBirthDate()
        compose.onNodeWithText("Phone Number").performTextInput("9812345678")

        val picture = File(context.cacheDir, "picked.png")
        // Copies a test resource into the cache so it has a file URI to return.
        javaClass.getResourceAsStream("/faces/a_front.png")!!.use { input -> picture.outputStream().use { input.copyTo(it) } }
        compose.onNodeWithText("Gallery").performScrollTo().performClick()
        val activity = shadowOf(compose.activity)
        // Answers the activity that Gallery started with that URI, the way a picker would.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Student image").fetchSemanticsNodes().isNotEmpty() }

        addStudent()
        // Creating the student waits on the backend, so the timeout is longer.
        compose.waitUntil(20_000) { created }
        assertEquals("Student and course added successfully.", ShadowToast.getTextOfLatestToast())

        val student = runBlocking { dao.getAllStudentsForStorage() }.single()
        assertEquals(listOf("Zoya Fernandes", "Female", "2012-05-15", "9812345678", "crs_dance", "Classical Dance"),
            listOf(student.name, student.gender, student.dateOfBirth, student.phoneNumber, student.courseIds, student.courseNames))
        // The picked image must have been copied into a folder named student_profile_images.
        assertTrue(File(student.faceImagePath!!).run { exists() && parentFile!!.name == "student_profile_images" })

        val session = runBlocking { SecureSessionManager(context).getSession()!! }
        // Asks the backend directly, with the stored session token, for this month's report
        // filtered by the student's name.
        val rows = runBlocking {
            ImportUsersApiClient.getApi(context).getStudentMonthlyPaymentReport(
                "Bearer ${session.token}", session.accountTypeId, YearMonth.now().toString(), status = "all", search = "Zoya Fernandes"
            ).body()!!.rows!!
        }
        assertTrue(rows.isNotEmpty())
        // Every returned row must belong to this student and course and carry a subscription code.
        assertTrue(rows.all { it.studentId == student.studentId && it.courseName == "Classical Dance" && !it.subscriptionCode.isNullOrBlank() })
    }

    @Test fun blankNameOrPhoneShowsTheMessageAndSendsNothing() {
        openScreen()
        addStudent()
        // With nothing entered, the name message shows. Once a name and birth date are given, the
        // phone message shows instead.
        compose.onNodeWithText("Enter the student name.").assertExists()
        compose.onNodeWithText("Student Name").performTextInput("Zoya Fernandes")
        pickBirthDate()
        addStudent()
        compose.onNodeWithText("Enter a valid phone number.").assertExists()
        // Lets pending work finish before checking that nothing was created or saved.
        compose.waitForIdle()
        assertFalse(created)
        assertTrue(runBlocking { dao.getAllStudentsForStorage() }.isEmpty())
    }

    /**
     * Calls the repository directly. With the course id replaced by crs_closed, the subscription
     * is refused while the student is still created.
     */
    @Test fun aRefusedSubscriptionKeepsTheStudentAndSaysTheCourseWasNotAssigned() = runBlocking {
        val repository = CreateStudentRepository(context, dao, SecureSessionManager(context))
        val course = repository.getCourses().getOrThrow().first()
        val result = repository.createStudent(
            "Ravi K", "Male", null, "9811111111", LocalDate.now(), course.copy(_id = "crs_closed"), null
        ).getOrThrow()
        assertFalse(result.subscriptionCreated)
        assertTrue(result.message.startsWith("Student was added, but the course could not be assigned"))
        // The stored student has no course ids, since the assignment failed.
        assertEquals("", dao.getStudentById(result.student.studentId)!!.courseIds)
    }
}
