/*
 * Runs MainActivity end to end under Robolectric with native graphics and a fixed 411 by 891 dp
 * screen. A rule chain clears the stored session, then empties and seeds the Room database, and
 * only then launches the activity, so the first composition already reads the seeded rows. The
 * test starts StandInBackend, signs in through the login form and waits for home to show the
 * counts. It then writes a PNG capture of the root and a text dump of every semantics node's text
 * and content description under target/screens.
 */
package com.garvalin.chatbfaceattendance

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.data.local.AttendanceEntity
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.testing.StandInBackend
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run of the app: MainActivity against the stand-in backend, with two students and
 * one attendance row for today in the database; the seeded admin signs in and home shows today's
 * counts. What the screen shows is written to target/screens/home.png and home.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppRunTest {
    /**
     * This is not annotated as a rule itself; it runs only as the innermost link of the chain
     * below, so the activity launches after the session is cleared and the rows are seeded.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private val seeded = object : ExternalResource() {
        // runBlocking keeps before() from returning until every write has finished, so the
        // activity never starts against a half-seeded database.
        override fun before() = runBlocking {
            val database = DatabaseProvider.getDatabase(ApplicationProvider.getApplicationContext<Context>())
            // Both tables are emptied first so that only the rows inserted here count toward the
            // figures home shows.
            database.studentDao().deleteAllStudents()
            database.attendanceDao().deleteAllAttendance()
            database.studentDao().saveStudent(StudentEntity(studentId = "stu_001", name = "Anu"))
            database.studentDao().saveStudent(StudentEntity(studentId = "stu_002", name = "Bala"))
            // The single attendance row is dated LocalDate.now(), so today's count on home reads 1
            // of the 2 students saved above.
            database.attendanceDao().insertAttendance(
                AttendanceEntity(studentId = "stu_001", studentName = "Anu", attendanceDate = LocalDate.now().toString(), similarity = 0.9f, matchedPose = "FRONT")
            )
            // runBlocking returns its block's last value, and the insert returns a value. Ending
            // with Unit makes before() return Unit, as the overridden method requires.
            Unit
        }
    }
    /**
     * The chain runs outermost first: signedOutFirst, then seeded, then compose.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(signedOutFirst()).around(seeded).around(compose)

    @Test
    fun seededUserSignsInAndHomeShowsTodaysCountsFromTheDatabase() {
        // The backend is started in the test body and stopped in finally, so a timed-out wait or
        // failed assertion still shuts it down.
        val backend = StandInBackend.start()
        try {
            // Waits up to 15 s for the login screen to appear after the splash; waitUntil throws
            // if it never does.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Sign in")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Phone or Email").performTextInput("admin@example.com")
            compose.onNodeWithText("Password").performTextInput("admin123")
            compose.onNodeWithText("Login").performClick()
            // "1 / 2" is the one seeded attendance row over the two seeded students. The other
            // counter shows "0 / 0" because nothing else was seeded.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("1 / 2")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("0 / 0").assertExists()
            // The seeded row was never synced, so home shows the pending-sync indicator.
            compose.onNodeWithContentDescription("Cloud sync pending").assertExists()

            // The path is relative to the working directory of the test run, and mkdirs creates it
            // if it is missing.
            val dir = File("target/screens").apply { mkdirs() }
            File(dir, "home.png").outputStream().use {
                // Quality 100 is passed, although PNG compression is lossless regardless.
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            // The matcher accepts every node, and useUnmergedTree lists children's text on their
            // own nodes instead of folded into the parent.
            val nodes = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            // Each node contributes its text entries followed by its content descriptions, one per
            // line, with a trailing newline.
            File(dir, "home.txt").writeText(nodes.flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }.joinToString("\n", postfix = "\n"))
        } finally {
            backend.stop()
        }
    }
}
