package com.garvalin.chatbfaceattendance.ui.fee

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.repository.FeeCollectionRepository
import com.garvalin.chatbfaceattendance.testing.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

/** One subscription's fee details and recording a payment, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class StudentFeeDetailsScreenTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    companion object {
        // Shared by every test in the class: started before the first one runs and stopped after
        // the last.
        private lateinit var backend: StandInBackend
        @BeforeClass @JvmStatic fun startBackend() { backend = StandInBackend.start() }
        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }

    /**
     * Matches substrings, so the text only has to appear inside a node. Fails the test after 15
     * seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Finds the editable node whose text includes the label. It needs exactly one such field on
     * screen.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun paymentIsRefusedWithoutAmountOrDateThenRecordedShownAndHandedBack() {
        StandInBackend.signIn(context)
        val repository = FeeCollectionRepository(context, SecureSessionManager(context), DatabaseProvider.getDatabase(context))
        var handedBack = false
        compose.setContent { StudentFeeDetailsScreen("SUB-0002", repository, {}, { handedBack = true }) }
        waitFor("Vivaan Sharma  •  ID: STU-0002")
        waitFor("PERIOD")
        waitFor("Cash") // earlier months' payments

        compose.onNodeWithText("Record Payment").performClick()
        waitFor("Save Payment")
        // With no amount entered, the amount message is shown. The date message only appears once
        // the amount passes.
        compose.onNodeWithText("Save Payment").performClick()
        waitFor("Payment amount must be greater than 0.")
        field("Amount").performTextInput("1200")
        // The amount is now valid, so clearing the date makes the date check the one that fails.
        field("Payment Date (YYYY-MM-DD)").performTextClearance()
        compose.onNodeWithText("Save Payment").performClick()
        waitFor("Payment date is required.")

        field("Payment Date (YYYY-MM-DD)").performTextInput(LocalDate.now().toString())
        compose.onNodeWithText("UPI").performClick()
        compose.onNodeWithText("Save Payment").performClick()
        // handedBack turns true only through the fourth callback passed to the screen, so this
        // waits for the save to go through.
        compose.waitUntil(15_000) { handedBack }
        compose.onNodeWithText("UPI").assertExists() // the sheet is gone: this is the table's method cell
        // single fails on zero or several UPI payments, so the earlier Cash rows don't get in the
        // way.
        val paid = runBlocking { repository.getSubscriptionDetails("SUB-0002") }.getOrThrow()
            .payments.orEmpty().single { it.paymentMethod == "UPI" }
        assertEquals("paid", paid.status)
        assertEquals(1200.0, paid.paidAmount!!, 0.001)
    }
}
