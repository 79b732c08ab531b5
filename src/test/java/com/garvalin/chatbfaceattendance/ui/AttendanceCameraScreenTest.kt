/*
 * Runs AttendanceCameraScreen under Robolectric, with StandInCamera shadows feeding PNG frames as
 * camera images. It checks what recognition writes to Room, shows, speaks and schedules for sync.
 * Each test enrolls a student with the embedding of a_front.png, opens the screen and then
 * alternates sight and leave. sight puts a picture in front of the camera and waits for a status
 * text. leave shows a blank frame until the idle status returns, so the next sight counts as a new
 * arrival. setUp resets the database, the test WorkManager, settings, the camera permission and
 * the speech language before anything is composed.
 */
package com.garvalin.chatbfaceattendance.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceType
import com.garvalin.chatbfaceattendance.core.settings.attendanceSettingsDataStore
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.local.FaceEmbeddingEntity
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.data.repository.AuthRepository
import com.garvalin.chatbfaceattendance.face.EnrollmentEmbeddingProcessor
import com.garvalin.chatbfaceattendance.face.OpenCvManager
import com.garvalin.chatbfaceattendance.navigation.ChatBFaceAttendanceApp
import com.garvalin.chatbfaceattendance.testing.StandInBackend
import com.garvalin.chatbfaceattendance.testing.StandInCamera
import com.garvalin.chatbfaceattendance.testing.StandInSurfaceView
import com.garvalin.chatbfaceattendance.testing.TestDatabase
import java.io.File
import java.io.RandomAccessFile
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurface
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The attendance camera with a student enrolled from a_front.png and the stand-in camera showing
 * pictures: what is written, shown and spoken.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    shadows = [
        StandInCamera.Session::class, StandInCamera.Planes::class, StandInCamera.Yuv::class,
        ShadowImageReader::class, ShadowSurface::class, StandInSurfaceView::class
    ]
)
class AttendanceCameraScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** Under the camera's legacy Surface shadow a hardware-drawn window hangs its first frame: draw in software. */
    private val softwareWindow = object : ExternalResource() {
        override fun before() {
            val info = context.packageManager.getActivityInfo(ComponentName(context, ComponentActivity::class.java), 0)
            // Clearing FLAG_HARDWARE_ACCELERATED on the registered ComponentActivity entry makes
            // its window draw in software. This must happen before the compose rule launches the
            // activity.
            info.flags = info.flags and ActivityInfo.FLAG_HARDWARE_ACCELERATED.inv()
            shadowOf(context.packageManager).addOrUpdateActivity(info)
        }
    }
    /**
     * softwareWindow is the outer rule, so its before() runs ahead of the compose rule's activity
     * launch.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(softwareWindow).around(compose)
    private val settings = AttendanceSettingsManager(context)
    /**
     * A getter rather than a stored value: after TestDatabase.reset, each access opens the
     * database in this test's data directory.
     */
    private val database get() = DatabaseProvider.getDatabase(context)

    @Before
    fun setUp() {
        // Runs first, so every later database access in the test gets a fresh file.
        TestDatabase.reset()
        // Sync requests go to a test WorkManager, so syncRequests can count them.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        clearSettings()
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        // The camera starts on a blank frame, so no face is present until a test calls sight.
        StandInCamera.install(listOf(face("blank")))
    }

    @After
    fun tearDown() {
        StandInCamera.uninstall()
        clearSettings()
    }

    /** The settings store outlives a test: each starts from the defaults. */
    private fun clearSettings() = runBlocking { context.attendanceSettingsDataStore.edit { it.clear() }; Unit }

    private fun face(name: String) = File(javaClass.getResource("/faces/$name.png")!!.path)

    /**
     * imagePath only names the stored file, while the embedding always comes from a_front.png.
     * This lets the storage test point at a large file while recognition still matches.
     */
    private fun enroll(studentId: String, name: String, imagePath: String = face("a_front").path) = runBlocking {
        // OpenCV must be initialised before EnrollmentEmbeddingProcessor runs; the !! below fails
        // the test if no face is found.
        assertTrue(OpenCvManager.initialize())
        database.studentDao().saveStudent(StudentEntity(studentId, name))
        val front = EnrollmentEmbeddingProcessor.process(context, face("a_front").path)!!
        database.faceEmbeddingDao().saveSamples(
            listOf(FaceEmbeddingEntity(studentId = studentId, pose = "FRONT", imagePath = imagePath, embedding = front.embedding))
        )
    }

    private fun openCamera() {
        // Both callbacks are no-ops, so navigation out of the screen is not exercised here.
        compose.setContent { AttendanceCameraScreen(onBack = {}, onRecordPayment = {}) }
        cameraShown()
    }

    /** The preview gets its surface and the speech engine says it has started. */
    private fun cameraShown() {
        // waitForIdle lets the first composition create the preview view before
        // StandInSurfaceView.open gives it a surface. The test then fires the speech engine's init
        // callback itself, with SUCCESS.
        compose.waitForIdle()
        StandInSurfaceView.open(compose.activity.window.decorView)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /**
     * Waits up to 20 seconds for any node that contains the text; substring matching lets a longer
     * status match its start.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The camera shows the picture until the screen says the status. */
    private fun sight(picture: String, status: String) {
        StandInCamera.show(face(picture))
        waitFor(status)
    }

    /** The face leaves: once the result's hold is over, an empty frame shows the idle status. */
    private fun leave() = sight("blank", "Position your face")

    /**
     * Today's local rows, looked up by the ISO date string.
     */
    private fun rows() = runBlocking { database.attendanceDao().getAttendanceForDate(LocalDate.now().toString()) }

    /**
     * Counts the WorkInfos under the unique sync name; zero means no sync was ever requested in
     * this test.
     */
    private fun syncRequests() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("chatb_attendance_cloud_sync").get().size

    /**
     * The last text spoken by the most recently created speech engine.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test
    fun checkInOnlyWritesOneSpokenCheckInThenSaysAlreadyRecordedAndAnUnknownFaceWritesNothing() {
        enroll("s1", "Asha")
        openCamera()
        // b_front is another person's face, so it must not match the enrolled embedding: no row is
        // written and no sync is requested.
        sight("b_front", "Face not recognized clearly")
        assertEquals(0, rows().size)
        assertEquals(0, syncRequests())

        // a_front2 is a different picture of the enrolled face; a check-in writes a row, speaks
        // the name and requests one sync.
        sight("a_front2", "Checked in")
        assertEquals("Asha, check-in", spoken())
        assertEquals(1, syncRequests())
        leave()
        // In the default check-in mode, a second arrival on the same day writes no new row and
        // only says it is already recorded.
        sight("a_front2", "Already recorded")
        assertEquals("Asha, already recorded", spoken())
        assertEquals(listOf("s1"), rows().map { it.studentId })
    }

    @Test
    fun automaticModeHoldsWithinTheDelayThenChecksOutThenOpensANewSession() {
        // In AUTOMATIC mode the test expects a repeat visit to check out once the delay has
        // passed, and the visit after that to open a new session.
        runBlocking { settings.setAttendanceType(AttendanceType.AUTOMATIC) }
        enroll("s1", "Asha")
        openCamera()
        sight("a_front2", "Checked in")
        leave()
        sight("a_front2", "Already recorded") // within the default delay of 2 minutes

        // A zero delay lets the very next visit count as a check-out.
        runBlocking { settings.setDelayMinutes(0) }
        leave()
        sight("a_front2", "Checked out")
        assertEquals(1, rows().count { it.checkOutAt != null })
        leave()
        sight("a_front2", "Checked in")
        // In the order getAttendanceForDate returns them, the new open session comes first and the
        // checked-out one second.
        assertEquals(listOf(false, true), rows().map { it.checkOutAt != null })
    }

    @Test
    fun atTheStorageLimitTheStorageFullDialogShowsAndNothingIsWritten() {
        // A 50 MB (sparse) enrollment picture fills the smallest limit.
        val picture = File(context.filesDir, "face.jpg").also { RandomAccessFile(it, "rw").use { file -> file.setLength(50L shl 20) } }
        // 50L shl 20 is 52,428,800 bytes, exactly the 50 MB limit, so usage already reaches the
        // limit before anything is written.
        runBlocking { settings.setMaxStorageMb(50) }
        // The enrolled sample points at the large file, so it counts toward local storage.
        enroll("s1", "Asha", picture.path)
        openCamera()
        // A recognized face now brings up the storage message instead of a check-in, and no row is
        // written.
        sight("a_front2", "The local storage limit has been reached")
        compose.onNodeWithText("Storage Full").assertExists()
        assertEquals(0, rows().size)
    }

    @Test
    fun aPendingFeeAlertShowsNameAndDueAndRecordPaymentOpensTheFeeDetailsBehindThePassword() {
        // Only this test needs the backend, so it starts and stops it here. finally also clears
        // the session, so later tests start signed out.
        val backend = StandInBackend.start()
        try {
            StandInBackend.signIn(context)
            // stu_003 (SUB-0003) owes 600 of this month's 1200 in the seed.
            enroll("stu_003", "Aditya Sharma")
            // The whole app is composed, so the Start button and the move to fee details go
            // through ChatBFaceAttendanceApp.
            compose.setContent { ChatBFaceAttendanceApp(database, AuthRepository(SecureSessionManager(context)), onLogout = {}) }
            compose.onNodeWithText("Start").performClick()
            cameraShown()
            // Waits until this month's pending fee for stu_003 is in the local table; only then
            // can seeing the face raise the fee alert.
            compose.waitUntil(20_000) {
                runBlocking { database.pendingFeeDao().getStudentPendingFee("stu_003", YearMonth.now().toString()) } != null
            }

            sight("a_front2", "Fee Payment Pending")
            compose.onNode(hasText("Aditya Sharma") and hasAnyAncestor(isDialog())).assertExists()
            compose.onNodeWithText("₹600").assertExists()
            assertEquals("Fee pending. 600 rupees.", spoken())

            // Record Payment asks for the account password first. admin123 is the password signIn
            // uses, and the fee details screen opens only after Unlock.
            compose.onNodeWithText("Record Payment").performClick()
            waitFor("Account Password")
            compose.onNodeWithText("Password").performTextInput("admin123")
            compose.onNodeWithText("Unlock").performClick()
            waitFor("Aditya Sharma  •  ID: STU-0003") // the fee details screen's subtitle
        } finally {
            backend.stop()
            runBlocking { SecureSessionManager(context).clearSession() }
        }
    }
}
