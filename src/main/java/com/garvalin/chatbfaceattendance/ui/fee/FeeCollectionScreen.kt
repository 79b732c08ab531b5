/*
 * Lists this month's fee rows, one card per row with the student's amounts and status, and opens
 * a student's fee details from a card. The course, branch and division choices come once from
 * getFeeFilterOptions; the rows, and the totals above them, are fetched again through
 * getMonthlyFeesForBranches whenever the search text or a filter changes. Branches can be chosen
 * together; choosing one again drops it.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsControllerCompat
import com.garvalin.chatbfaceattendance.data.network.importusers.FeeCollectionReportItem
import com.garvalin.chatbfaceattendance.data.repository.FeeCollectionFilterOptions
import com.garvalin.chatbfaceattendance.data.repository.FeeCollectionRepository
import com.garvalin.chatbfaceattendance.data.repository.FeeFilterOption
import com.garvalin.chatbfaceattendance.data.repository.MonthlyFeeResult
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBorder
import com.garvalin.chatbfaceattendance.ui.theme.ChatBDarkGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey
import java.time.YearMonth

/**
 * Keeps the search text, course, division and branch set in remembered state. A LaunchedEffect
 * keyed on all four sends them, together with a month fixed when the screen is first composed, to
 * getMonthlyFeesForBranches and stores either the result or an error message. A separate one-shot
 * effect loads the options for the three FeeFilterMenu chips. Each menu reports a chosen id, with
 * "" for All, and the screen decides whether that replaces the course or division or toggles a
 * branch. The body shows a spinner, the error, an empty notice or the lazy list built by
 * FeeItemContent, in that order of priority.
 */
@Composable
fun FeeCollectionScreen(
    repository: FeeCollectionRepository,
    onBack: () -> Unit,
    onOpenStudentFeeDetails: (String) -> Unit
) {
    // The context is used only to reach the Activity window for the status bar changes.
    val context = LocalContext.current
    // Light status bar icons over the dark green header while the screen is shown.
    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window
        // When the context is not an Activity, the window is null and nothing is changed on entry.
        if (window != null) {
            WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
        }
        // Compose calls dispose on the object this block returns when the screen leaves. The
        // object holds the same window, which may be null.
        StatusBarAppearanceEffect(window)
    }

    // The month is remembered, so it stays fixed while the screen is shown, even across a month
    // boundary. YearMonth.toString gives the ISO year-month form, which is both sent and shown.
    val month = remember { YearMonth.now().toString() }
    var search by remember { mutableStateOf("") }
    // An empty string means no course filter. The same holds for division, and an empty branch set
    // means no branch filter.
    var courseId by remember { mutableStateOf("") }
    var division by remember { mutableStateOf("") }
    var branchIds by remember { mutableStateOf(emptySet<String>()) }
    // The options start from the no-argument FeeCollectionFilterOptions and are replaced only when
    // the first effect succeeds.
    var filterOptions by remember { mutableStateOf(FeeCollectionFilterOptions()) }
    var result by remember { mutableStateOf<MonthlyFeeResult?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // This starts as true so the spinner shows before the first fetch returns.
    var isLoading by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        // A failure is ignored here, so the menus keep the initial options. The effect is keyed on
        // Unit and runs only once.
        repository.getFeeFilterOptions().onSuccess { filterOptions = it }
    }
    // A change of any key cancels the load in flight and starts a new one.
    LaunchedEffect(search, courseId, division, branchIds) {
        // isLoading is set before the call so the spinner replaces the list on every reload, not
        // only the first.
        isLoading = true
        // The trimmed text is sent, but the state key is the raw text. So "ann" and "ann " are
        // different keys, and each one triggers a fetch with the same query.
        repository.getMonthlyFeesForBranches(
            month = month,
            search = search.trim(),
            courseId = courseId,
            division = division,
            branchIds = branchIds
        ).onSuccess {
            result = it
            errorMessage = null
        }.onFailure {
            // Only errorMessage changes on failure, so result keeps the last successful data. If
            // the exception has no message, the fixed text is used.
            errorMessage = it.message ?: "Unable to load fee collection."
        }
        // This line runs after either branch, because onSuccess and onFailure only call back and
        // then return the Result.
        isLoading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ChatBBackground)
    ) {
        Surface(modifier = Modifier.fillMaxWidth(), color = ChatBDarkGreen) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                }
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text("Fee Collection", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    Text(month, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                }
            }
        }
        // Each keystroke changes search and so restarts the fetch effect.
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp),
            placeholder = { Text("Search name, code or phone") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The single courseId is wrapped in a set so the menu can use its tick test. ""
            // matches no option unless an option has an empty id.
            FeeFilterMenu("Course", filterOptions.courses, setOf(courseId)) { courseId = it }
            // The branch choice toggles. For example, choosing A from {} gives {A}, then B gives
            // {A, B}, then A again gives {B}, and All gives {}.
            FeeFilterMenu("Branch", filterOptions.branches, branchIds) { id ->
                branchIds = when {
                    id.isEmpty() -> emptySet()
                    id in branchIds -> branchIds - id
                    else -> branchIds + id
                }
            }
            // Divisions are plain strings, so each one becomes an option whose id and label are
            // both that string.
            FeeFilterMenu("Division", filterOptions.divisions.map { FeeFilterOption(it, it) }, setOf(division)) { division = it }
        }
        // The totals line appears only when stats is present. Missing amounts show as zero money
        // and a missing student count as 0.
        result?.stats?.let { stats ->
            Text(
                text = "Total ${formatMoney(stats.totalAmount ?: 0.0)}  •  Paid ${formatMoney(stats.totalPaidAmount ?: 0.0)}  •  Due ${formatMoney(stats.totalDueAmount ?: 0.0)}  •  ${stats.totalStudents ?: 0} students",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = ChatBTextGrey,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // rows is empty until a result arrives, and also when the result has no rows.
        val rows = result?.rows.orEmpty()
        // Loading wins over the error, and the error wins over the empty notice. An error stays
        // until a later success clears errorMessage.
        when {
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ChatBGreen)
            }
            // errorMessage is a delegated var, which Kotlin cannot smart-cast, so it needs the ?:
            // "" fallback even inside this branch.
            errorMessage != null -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(errorMessage ?: "", color = ChatBTextGrey, fontSize = 15.sp)
            }
            rows.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No fees found for this month.", color = ChatBTextGrey, fontSize = 15.sp)
            }
            else -> {
                // This is keyed on rows and the callback, so the item content is rebuilt only when
                // a new result or callback arrives.
                val itemContent = remember(rows, onOpenStudentFeeDetails) { FeeItemContent(rows, onOpenStudentFeeDetails) }
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .navigationBarsPadding(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The key is _id when present. Otherwise it joins four fields with "|", so a
                    // null _id with student s1, subscription sub2, period p and label L gives
                    // "s1|sub2|p|L". A null field prints as "null".
                    items(
                        count = rows.size,
                        key = ItemKeyAt({ row -> (row as FeeCollectionReportItem).let { it._id ?: "${it.studentId}|${it.subscriptionId}|${it.periodKey}|${it.chargeLabel}" } }, rows),
                        contentType = IndexedContentType(DefaultContentType, rows)
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }
}

/**
 * One report row: name, member code and course, the status badge, then amount, paid and due.
 */
@Composable
fun FeeStudentCard(row: FeeCollectionReportItem, onClick: () -> Unit) {
    // A 1dp border, not a shadow, separates the cards. The whole card calls onClick when tapped.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        border = androidx.compose.foundation.BorderStroke(1.dp, ChatBBorder)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // A missing name shows as "-".
                    Text(row.studentName ?: "-", color = ChatBTextDark, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    // Null and blank parts are dropped before joining. So code "M1" with no course
                    // and an empty label gives just "M1".
                    Text(
                        listOfNotNull(row.studentMemberCode, row.courseName, row.label).filter { it.isNotBlank() }.joinToString("  •  "),
                        color = ChatBTextGrey,
                        fontSize = 12.sp
                    )
                }
                // A missing status is shown as "pending".
                StatusBadge(row.status ?: "pending")
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row {
                // Null amounts show as 0.0. The equal weights split the row into three columns.
                FeeAmount("Amount", row.amount ?: 0.0, Modifier.weight(1f))
                FeeAmount("Paid", row.paidAmount ?: 0.0, Modifier.weight(1f))
                FeeAmount("Due", row.dueAmount ?: 0.0, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Shows the small label over the formatted amount. The caller's modifier supplies the column's
 * weight.
 */
@Composable
private fun FeeAmount(label: String, amount: Double, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(label, color = ChatBTextGrey, fontSize = 12.sp)
        Text(formatMoney(amount), color = ChatBTextDark, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
    }
}

/**
 * A chip showing the chosen labels, or the title when none is chosen, that opens a menu of "All"
 * (reported as "") and the options; a chosen option carries a tick.
 */
@Composable
private fun FeeFilterMenu(
    title: String,
    options: List<FeeFilterOption>,
    selectedIds: Set<String>,
    onSelect: (String) -> Unit
) {
    // Each menu keeps its own expanded flag, so opening one chip does not open the others.
    var expanded by remember { mutableStateOf(false) }
    // chosen follows the options' order, not the order of selection. Selected ids with no matching
    // option are ignored.
    val chosen = options.filter { it.id in selectedIds }
    Box {
        FilterChip(
            selected = chosen.isNotEmpty(),
            onClick = { expanded = true },
            label = { Text(chosen.joinToString { it.label }.ifBlank { title }, maxLines = 1) }
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // All closes the menu and reports "", which the callers read as clearing the filter.
            DropdownMenuItem(text = { Text("All") }, onClick = { expanded = false; onSelect("") })
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label) },
                    onClick = { expanded = false; onSelect(option.id) },
                    trailingIcon = { if (option.id in selectedIds) Icon(Icons.Default.Check, contentDescription = null) }
                )
            }
        }
    }
}

/*
 * Restores light status bar and navigation bar appearance on the window when the owning disposable
 * effect leaves composition.
 */
private class StatusBarAppearanceEffect(
    private val window: android.view.Window?
) : DisposableEffectResult {
    override fun dispose() {
        // With no window there is nothing to restore, so dispose does nothing.
        window ?: return
        // Both flags are set to true, which gives dark icons on the status bar and the navigation
        // bar after the screen leaves.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }
}
