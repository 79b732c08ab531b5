/*
 * Runs FaceEnrollmentScreen under Robolectric with StandInCamera shadows feeding PNGs as camera
 * frames. It checks the pose guidance, the three-pose capture into Room and the storage limit.
 * Each test calls open, which installs the camera with a picture and an optional sensor rotation,
 * composes the screen and then opens the preview on the activity's window. capture waits for the
 * pose's "Good" hint, clicks its button and waits for the next step's text; StandInCamera.show
 * swaps the picture between poses. The Before method resets the database and adds stu_001, and the
 * After method restores the default storage limit.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.storage.StorageDataManager
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.testing.StandInCamera
import com.garvalin.chatbfaceattendance.testing.TestDatabase
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    shadows = [
        StandInCamera.Session::class, StandInCamera.Planes::class, StandInCamera.Yuv::class,
        ShadowImageReader::class, ShadowSurface::class
    ]
)
class FaceEnrollmentScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The legacy Surface shadow the stand-in camera needs hangs a window's hardware drawing: draw in software. */
    private val softwareDrawing = object : ExternalResource() {
        // Uses reflection to flip ThreadedRenderer's static sRendererEnabled: off before the
        // activity starts and back on afterwards, so later test classes draw in hardware again.
        override fun before() = hardwareDrawing(false)
        override fun after() = hardwareDrawing(true)
        fun hardwareDrawing(on: Boolean) = Class.forName("android.view.ThreadedRenderer").getField("sRendererEnabled").setBoolean(null, on)
    }
    /**
     * softwareDrawing is the outer rule, so drawing is already switched off when the compose rule
     * launches the activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(softwareDrawing).around(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * lazy, so the first access comes after TestDatabase.reset and opens a file in this test's
     * data directory.
     */
    private val database by lazy { DatabaseProvider.getDatabase(context) }
    private val settings = AttendanceSettingsManager(context)
    /**
     * Set by onEnrollmentComplete; the three-pose test asserts it.
     */
    private var completed = false

    @Before fun addStudent() = runBlocking {
        // Must run before the lazy database is first used.
        TestDatabase.reset()
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        database.studentDao().saveStudent(StudentEntity(studentId = "stu_001", name = "Asha Rao"))
    }

    @After fun stopCamera() = runBlocking {
        StandInCamera.uninstall()
        // The settings store outlives a test, so the storage test's lowered limit is put back
        // here.
        settings.setMaxStorageMb(AttendanceSettingsManager.DEFAULT_MAX_STORAGE_MB)
    }

    /** Opens the screen as ChatBFaceAttendanceApp does for a student picked in Registered Users. */
    private fun open(picture: String, sensorOrientation: Int = 0) {
        // The camera is installed before composition, so the screen's first camera session sees
        // this picture and rotation.
        StandInCamera.install(listOf(face(picture)), sensorOrientation)
        compose.setContent {
            FaceEnrollmentScreen(
                studentId = "stu_001",
                studentName = "Asha Rao",
                onBack = {},
                onEnrollmentComplete = { completed = true },
                settingsManager = settings,
                storageDataManager = StorageDataManager(context, database)
            )
        }
        // The preview gets its surface only after the first composition has created its view.
        StandInCamera.openPreview(compose.activity.window.decorView)
    }

    /**
     * onAllNodesWithText matches the whole node text here, so each status must be given in full.
     */
    private fun waitFor(text: String) = StandInCamera.waitUntil {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun capture(pose: String, next: String) {
        // Capturing only after the "Good" hint, and then waiting for the next step, means each
        // step is finished before the picture changes.
        waitFor("✓ Good ${pose.lowercase()} position")
        compose.onNodeWithText("Capture $pose").performClick()
        waitFor(next)
    }

    @Test fun guidesAndCapturesThreePosesThenSavesThreeEmbeddingsAndMarksTheFaceRegistered() {
        open("a_front")
        capture("Front", "Capture Left")
        StandInCamera.show(face("a_left"))
        capture("Left", "Capture Right")
        StandInCamera.show(face("a_right"))
        capture("Right", "Face Registered")
        assertTrue(completed)
        runBlocking {
            val samples = database.faceEmbeddingDao().getSamplesForStudent("stu_001")
            // One sample per pose, stored in capture order.
            assertEquals(listOf("FRONT", "LEFT", "RIGHT"), samples.map { it.pose })
            // Every sample has a 512-value embedding and an image file that exists on disk.
            assertTrue(samples.all { it.embedding?.size == 512 && File(it.imagePath).isFile })
            val registered = database.studentDao().getRegisteredStudents().first().single()
            assertEquals("stu_001", registered.studentId)
            // The registered student's face picture is the image of the first, front sample.
            assertEquals(samples.first().imagePath, registered.faceImagePath)
        }
    }

    @Test fun aPortraitFrameFromATurnedSensorIsJudgedUpright() {
        // With a sensor rotation of 270, the screen must turn a_close upright before it can judge
        // a front position.
        open("a_close", sensorOrientation = 270)
        waitFor("✓ Good front position")
    }

    @Test fun aPictureWithNoFaceIsRefused() {
        open("blank")
        waitFor("No face detected")
        // With no face found, the capture button stays disabled.
        compose.onNodeWithText("Capture Front").assertIsNotEnabled()
    }

    @Test fun withTheStorageLimitReachedItShowsStorageFullAndSavesNothing() {
        runBlocking {
            settings.setMaxStorageMb(AttendanceSettingsManager.MIN_STORAGE_MB)
            val photo = File(context.filesDir, "big.jpg")
            // A sparse photo of exactly MIN_STORAGE_MB megabytes, kept by another student, fills
            // the limit before stu_001 captures anything.
            RandomAccessFile(photo, "rw").use { it.setLength(AttendanceSettingsManager.MIN_STORAGE_MB * 1024L * 1024L) }
            database.studentDao().saveStudent(StudentEntity(studentId = "stu_002", name = "Big", faceImagePath = photo.path))
        }
        open("a_front")
        capture("Front", "Storage Full")
        // Dismissing the dialog returns to the front step.
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Capture Front").assertExists()
        runBlocking {
            // Nothing was saved: there are no samples and the student is still not marked
            // registered.
            assertEquals(0, database.faceEmbeddingDao().getSampleCount("stu_001"))
            assertFalse(database.studentDao().getStudentById("stu_001")!!.faceRegistered)
        }
        // No faces directory was created under filesDir, so no image was written either.
        assertFalse(File(context.filesDir, "faces").exists())
    }

    private fun face(name: String) = File(javaClass.getResource("/faces/$name.png")!!.path)
}
