/*
 * Drives the start of MainActivity: splash, login validation, reopening with a saved session, the
 * password gate on a data screen, and log out. One StandInBackend serves the whole class, started
 * in @BeforeClass and stopped in @AfterClass. signedOutFirst runs before each test's activity, so
 * every test begins signed out. Tests that need a signed-in state store a session through
 * StandInBackend.signIn and recreate the activity instead of typing credentials.
 */
package com.garvalin.chatbfaceattendance

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.testing.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Clears the stored session before the activity starts, as the session store outlives a test. */
internal fun signedOutFirst() = object : ExternalResource() {
    // The function is internal and top-level so AppRunTest can put it at the head of its own
    // chain. Clearing in before(), ahead of the compose rule, keeps a session saved by an earlier
    // test from skipping login.
    override fun before() {
        runBlocking { SecureSessionManager(ApplicationProvider.getApplicationContext()).clearSession() }
    }
}

/** The start of the app, run as MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(signedOutFirst()).around(compose)
    /**
     * This getter reads the application context on each use.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    companion object {
        // The field is lateinit in the companion because @BeforeClass and @AfterClass methods must
        // be static, hence @JvmStatic.
        private lateinit var backend: StandInBackend
        @BeforeClass @JvmStatic fun startBackend() { backend = StandInBackend.start() }
        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }

    /**
     * With substring left false, the whole node text must equal the given text. The call waits up
     * to 15 s, then throws.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in the way a restart finds it: a stored session, then the activity made anew. */
    private fun startSignedIn() {
        // The session is stored only after the first start has settled on the login screen.
        // recreate() then makes a new activity that finds the saved session and goes home.
        waitFor("Sign in")
        StandInBackend.signIn(context)
        compose.activityRule.scenario.recreate()
        waitFor("Today's Attendance")
    }

    @Test
    fun startsOnSplashThenLoginWhereBlankOrWrongInputShowsAMessageAndStays() {
        // With autoAdvance off, the compose clock is frozen, so the splash is checked before any
        // delay can move on to login. Turning it back on lets the splash run out.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("ChatB Face Attendance").assertExists()
        compose.onNodeWithText("Sign in").assertDoesNotExist()
        compose.mainClock.autoAdvance = true
        waitFor("Sign in")

        // performScrollTo brings the button into view first. Clicking with both fields empty must
        // produce the blank-input message.
        compose.onNodeWithText("Login").performScrollTo().performClick()
        waitFor("Enter phone number or email")

        compose.onNodeWithText("Phone or Email").performTextInput("9000000001")
        compose.onNodeWithText("Password").performTextInput("wrong-password")
        compose.onNodeWithText("Login").performScrollTo().performClick()
        // The backend's refusal text is matched as a substring, and the screen must stay on Sign
        // in.
        waitFor("Invalid phone/email or password", substring = true)
        compose.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun restartWithSavedSessionGoesStraightHome() {
        startSignedIn()
        compose.onNodeWithText("Sign in").assertDoesNotExist()
    }

    @Test
    fun gatedScreenAsksAccountPasswordAndOpensOnlyOnTheRightOne() {
        // The gate is switched on before the activity restarts, so it is already in force when
        // Registered Users opens.
        runBlocking { AttendanceSettingsManager(context).setDataPasswordEnabled(true) }
        startSignedIn()
        compose.onNodeWithText("Registered Users").performClick()
        waitFor("Account Password")

        compose.onNodeWithText("Password").performTextInput("wrong-password")
        compose.onNodeWithText("Unlock").performClick()
        waitFor("Invalid phone/email or password", substring = true)
        compose.onNodeWithText("Account Password").assertExists()

        // Replacement swaps out the wrong password instead of appending to it.
        compose.onNodeWithText("Password").performTextReplacement("admin123")
        compose.onNodeWithText("Unlock").performClick()
        // Waits for the gate to disappear, then checks that the gated screen is showing and home
        // is not.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Account Password")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Registered Users").assertExists()
        compose.onNodeWithText("Today's Attendance").assertDoesNotExist()
    }

    @Test
    fun logOutAsksThenReturnsToLoginWithTheSessionCleared() {
        startSignedIn()
        // The icon is found by content description. The dialog's button is then found by its text,
        // so the two "Log out" lookups hit different nodes.
        compose.onNodeWithContentDescription("Log out").performClick()
        compose.onNodeWithText("Log out?").assertExists()
        compose.onNodeWithText("Log out").performClick()
        waitFor("Sign in")
        // A new SecureSessionManager reads from storage, which shows the clear was persisted and
        // not just held in memory.
        runBlocking { assertNull(SecureSessionManager(context).getSession()) }
    }
}
