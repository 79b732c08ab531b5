/*
 * Shows one day's attendance grouped by user. ‹ and › change the day, the search field narrows the
 * users by name, a tap opens that user's sessions, and Sync uploads the day's rows through
 * AttendanceSyncAction with progress and a result message.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.chatbfaceattendance.data.local.AttendanceDao
import com.garvalin.chatbfaceattendance.data.local.AttendanceEntity
import com.garvalin.chatbfaceattendance.data.network.attendance.AttendanceSyncRepository
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBDarkGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBLightGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Keeps all screen state in remembered MutableState holders and hands the same holders to
 * AttendanceByDateLoader and AttendanceSyncAction, so those objects and the composable share one
 * date, one record list and one set of sync-progress values. A LaunchedEffect keyed on the date
 * value calls the loader and replaces the record list. The user list is not stored: every
 * recomposition rebuilds it from those records and the search text. The Sync button launches the
 * action in the composition's coroutine scope and draws its progress from isSyncing, syncCurrent
 * and syncTotal, while syncMessage drives the banner. Each lazy row comes from AttendanceUserItem,
 * built from the filtered users and the open-history callback.
 */
@Composable
fun AttendanceHistoryScreen(
    dao: AttendanceDao,
    repository: AttendanceSyncRepository,
    onBack: () -> Unit,
    onOpenStudentHistory: (String, String) -> Unit
) {
    // The context is used only to reach the hosting Activity's window.
    val context = LocalContext.current
    // The scope is tied to this composition, so a sync launched from the button is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the effect runs once on entry. The block must return a
    // DisposableEffectResult, and its dispose runs when the screen leaves. When the context is not
    // an Activity, a null window is passed.
    DisposableEffect(Unit) {
        WindowAppearanceDisposable((context as? Activity)?.window)
    }

    // These are kept as MutableState objects rather than delegated properties because the loader
    // and sync action below receive the holders themselves. LocalDate.now() uses the device's
    // default zone.
    val selectedDate = remember { mutableStateOf(LocalDate.now()) }
    // The list stays empty until the first load finishes, so the empty-day message can show
    // briefly on entry.
    val attendanceRecords = remember { mutableStateOf<List<AttendanceEntity>>(emptyList()) }
    val isSyncing = remember { mutableStateOf(false) }
    // The button shows these two counters as "current/total" while isSyncing is true.
    val syncCurrent = remember { mutableStateOf(0) }
    val syncTotal = remember { mutableStateOf(0) }
    val syncMessage = remember { mutableStateOf<String?>(null) }
    var searchQuery by remember { mutableStateOf("") }

    // Only the dao is a key. The loader is given the date holder, not a date value, and the holder
    // stays the same object across recompositions.
    val loadAttendance = remember(dao) { AttendanceByDateLoader(dao, selectedDate) }
    // The state holders are remembered and stay the same objects, so only a different repository
    // instance rebuilds the action.
    val syncAttendance = remember(repository) {
        AttendanceSyncAction(repository, isSyncing, syncCurrent, attendanceRecords, syncTotal, syncMessage, selectedDate)
    }

    // Each ‹ or › tap changes the key, which cancels any load still running and starts a new one.
    // The finished load replaces the whole list.
    LaunchedEffect(selectedDate.value) {
        attendanceRecords.value = loadAttendance()
    }

    // One entry per user, newest check-in first; the search keeps names containing the query.
    val users = attendanceRecords.value
        .groupBy { it.studentId }
        .map { (studentId, sessions) ->
            AttendanceHistoryUser(
                studentId = studentId,
                studentName = sessions.first().studentName,
                sessionCount = sessions.size,
                latestCheckIn = sessions.maxOf { it.checkInAt }
            )
        }
        .sortedByDescending { it.latestCheckIn }
        .filter { it.studentName.contains(searchQuery.trim(), ignoreCase = true) }
    // The users list is already grouped and sorted. For example, rows for A at 09:00 and 13:00 and
    // one row for B at 10:00 give A (2 sessions, 13:00) and then B (1, 10:00). Each name is taken
    // from that user's first record in list order.
    val userItem = AttendanceUserItem(users, onOpenStudentHistory)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ChatBBackground)
    ) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 2.dp) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack, content = ComposableSingletonsAttendanceHistoryScreen.backArrow)
                Text(
                    text = "Attendance History",
                    modifier = Modifier.weight(1f),
                    color = ChatBDarkGreen,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp
                )
                // The button is disabled while isSyncing is true, so the button cannot start a
                // second sync over one that is running.
                Button(
                    onClick = { scope.launch { syncAttendance() } },
                    enabled = !isSyncing.value,
                    colors = ButtonDefaults.buttonColors(containerColor = ChatBGreen, contentColor = Color.White)
                ) {
                    // The two leading spaces in the counter text keep it apart from the 16dp
                    // spinner.
                    if (isSyncing.value) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        Text(text = "  ${syncCurrent.value}/${syncTotal.value}")
                    } else {
                        Text(text = "Sync")
                    }
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both arrows only shift selectedDate.value by one day, and that change restarts
                // the LaunchedEffect above.
                TextButton(
                    onClick = { selectedDate.value = selectedDate.value.minusDays(1) },
                    content = ComposableSingletonsAttendanceHistoryScreen.previousDayArrow
                )
                // historyDateFormatter gives the short weekday, the two-digit day, the short month
                // name and the four-digit year, in the device locale.
                Text(
                    text = selectedDate.value.format(historyDateFormatter),
                    modifier = Modifier.weight(1f),
                    color = ChatBTextDark,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 16.sp
                )
                TextButton(
                    onClick = { selectedDate.value = selectedDate.value.plusDays(1) },
                    content = ComposableSingletonsAttendanceHistoryScreen.nextDayArrow
                )
            }

            // The banner shows whenever syncMessage is non-null. The screen's own code never sets
            // it back to null.
            syncMessage.value?.let { message ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = ChatBLightGreen
                ) {
                    Text(text = message, modifier = Modifier.padding(12.dp), color = ChatBDarkGreen, fontSize = 14.sp)
                }
            }

            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsAttendanceHistoryScreen.searchPlaceholder,
                leadingIcon = ComposableSingletonsAttendanceHistoryScreen.searchIcon,
                trailingIcon = if (searchQuery.isNotEmpty()) {
                    {
                        IconButton(
                            onClick = { searchQuery = "" },
                            content = ComposableSingletonsAttendanceHistoryScreen.clearSearchIcon
                        )
                    }
                } else {
                    null
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )

            // Empty covers both a day with no records and a search that matches no one. For
            // example, "ann" keeps Anna and Joanne. A query of only spaces trims to "", which
            // every name contains, so everyone is kept.
            if (users.isEmpty()) {
                Text(
                    text = "No attendance for this day.",
                    modifier = Modifier.padding(top = 24.dp),
                    color = ChatBTextGrey,
                    fontSize = 15.sp
                )
            }

            // The list is composed even when users is empty, so the empty message sits above an
            // empty list.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The key selector reads studentId. After groupBy no two users share one, and lazy
                // lists need distinct keys.
                items(
                    count = users.size,
                    key = ItemKeyAt({ it.studentId }, users),
                    contentType = ItemContentTypeAt(NullContentType, users)
                ) { index ->
                    userItem(this, index)
                }
            }
        }
    }
}

/** One user of the day: name, number of sessions and the latest check-in time. */
@Composable
internal fun AttendanceUserCard(user: AttendanceHistoryUser, onClick: () -> Unit) {
    // The whole card is the tap target, and the tap calls the onClick the caller supplies.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        shadowElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(text = user.studentName, color = ChatBTextDark, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            // The plural depends on the count: 1 gives "1 session" and 3 gives "3 sessions".
            Text(
                text = "${user.sessionCount} session${if (user.sessionCount == 1) "" else "s"} • Last in ${formatAttendanceTime(user.latestCheckIn)}",
                color = ChatBTextGrey,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * The formatter is created once at class load with the locale current at that moment. A later
 * locale change does not alter it.
 */
internal val historyDateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.getDefault())

/**
 * Epoch millis are read in the device's zone and formatted as a 12-hour clock, so 13:05 becomes
 * "01:05 PM" in an English locale. A new formatter is built on every call.
 */
internal fun formatAttendanceTime(millis: Long): String =
    Instant.ofEpochMilli(millis)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("hh:mm a", Locale.getDefault()))
