/*
 * Drives FeeCollectionScreen and FeeCollectionRepository against one StandInBackend process shared
 * by the whole class. The backend is started in BeforeClass and stopped in AfterClass, with a
 * fresh sign-in before each test. The UI test checks which of the eight known pending students
 * appear, in list order, after a search and after each filter chip. The repository test checks
 * that merging both branches gives the same rows and totals as the unfiltered month.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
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
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.YearMonth

/** This month's fee list against the stand-in backend, whose seed has pending rows in both branches. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class FeeCollectionScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * A getter, so each access asks ApplicationProvider for the current test's application.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * lazy, so the repository is built when a test first uses it, after the Before sign-in.
     */
    private val repository by lazy {
        FeeCollectionRepository(context, SecureSessionManager(context), DatabaseProvider.getDatabase(context))
    }

    companion object {
        private lateinit var backend: StandInBackend
        @BeforeClass @JvmStatic fun startBackend() { backend = StandInBackend.start() }
        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
        /**
         * Order matters: expectStudents compares the names on screen in exactly this order.
         */
        private val pending = listOf("Vivaan Sharma", "Aditya Sharma", "Vihaan Iyer", "Sai Iyer", "Neha Rao", "Meera Das", "Nikhil Das", "Sneha Khan")
    }

    @Before fun signIn() { StandInBackend.signIn(context) }

    /**
     * Filters this list to the names on screen and waits up to 15 seconds until that subset equals
     * the expected names. Names outside this list are never checked.
     */
    private fun expectStudents(vararg names: String) = compose.waitUntil(15_000) {
        pending.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } == names.toList()
    }

    /**
     * Opens the chip by its current label and picks an option. After a choice the chip shows that
     * option, which is why later calls use the chosen value as the chip label.
     */
    private fun choose(chip: String, option: String) {
        compose.onNodeWithText(chip).performClick()
        compose.onNodeWithText(option).performClick()
    }

    @Test
    fun listShowsAmountsAndStatusNarrowsBySearchAndEachFilterAndOpensARow() {
        var opened = ""
        compose.setContent { FeeCollectionScreen(repository, {}, { opened = it }) }
        expectStudents(*pending.toTypedArray())
        // Two of the pending rows are partly paid.
        assertEquals(2, compose.onAllNodesWithText("Partial").fetchSemanticsNodes().size)
        compose.onNodeWithText("₹2300").assertExists() // Nikhil Das: 3300 billed, 1000 paid

        // Searching "Das" leaves the two Das students; clearing the field brings back the full
        // list before the filters are tested.
        compose.onNode(hasSetTextAction()).performTextInput("Das")
        expectStudents("Meera Das", "Nikhil Das")
        compose.onNode(hasSetTextAction()).performTextClearance()

        choose("Branch", "South Campus")
        expectStudents("Neha Rao", "Meera Das", "Nikhil Das", "Sneha Khan")
        choose("South Campus", "North Campus") // both branches: Sneha, in both, still once
        expectStudents(*pending.toTypedArray())
        // Sneha Khan appears in both branches but is shown only once.
        assertEquals(1, compose.onAllNodesWithText("Sneha Khan").fetchSemanticsNodes().size)
        // With both branches chosen, the chip reads them joined by a comma; All clears the branch
        // filter.
        choose("North Campus, South Campus", "All")

        choose("Course", "Classical Dance")
        expectStudents("Sai Iyer", "Sneha Khan")
        choose("Classical Dance", "All")

        choose("Division", "A")
        // Division A stays applied when the row is opened.
        expectStudents("Aditya Sharma", "Meera Das", "Nikhil Das")

        compose.onNodeWithText("Meera Das").performClick()
        // The open callback receives the row's SUB- code, not the student's name.
        assertEquals("SUB-0008", opened)
    }

    @Test
    fun mergingBranchesKeepsEachRowOnceAndTotalsBilledAndPaidApart() = runBlocking {
        val month = YearMonth.now().toString()
        val all = repository.getMonthlyFees(month).getOrThrow().rows
        val merged = repository.getMonthlyFeesForBranches(month, branchIds = setOf("br_north", "br_south")).getOrThrow()
        // The same ids, with order ignored: the merge neither loses nor repeats a row.
        assertEquals(all.map { it._id }.sortedBy { it }, merged.rows.map { it._id }.sortedBy { it })
        val stats = merged.stats!!
        // The merged totals equal the plain sums over the unfiltered rows, within 0.001 for
        // floating-point error.
        assertEquals(all.sumOf { it.amount!! }, stats.totalAmount!!, 0.001)
        assertEquals(all.sumOf { it.paidAmount!! }, stats.totalPaidAmount!!, 0.001)
        // totalStudents counts distinct student ids, so a student with several rows counts once.
        assertEquals(all.mapNotNull { it.studentId }.toSet().size, stats.totalStudents)
    }
}
