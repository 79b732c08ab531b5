/*
 * Shows one user's check-in and check-out sessions for the chosen day; ‹ and › change the day.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.chatbfaceattendance.data.local.AttendanceDao
import com.garvalin.chatbfaceattendance.data.local.AttendanceEntity
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBDarkGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey
import java.time.LocalDate

/**
 * Holds its own selected date, which starts at today, and a session list in remembered state. A
 * LaunchedEffect keyed on the user id and the date value fetches sessions through
 * sessionsForSelectedDate, passing the dao, the id and the date holder, and replaces the list with
 * the result. The day arrows only change the date, and that restarts the effect. Sessions are
 * drawn in the order the list holds them and numbered from one by their position.
 */
@Composable
fun UserAttendanceHistoryScreen(
    studentId: String,
    studentName: String,
    dao: AttendanceDao,
    onBack: () -> Unit
) {
    // The context is used only to reach the Activity window for the appearance effect.
    val context = LocalContext.current

    // This runs once on entry. The returned WindowAppearanceDisposable is disposed when the screen
    // leaves, and it gets null when the context is not an Activity.
    DisposableEffect(Unit) {
        WindowAppearanceDisposable((context as? Activity)?.window)
    }

    // No date is passed in from the list screen, so this screen always opens on today, whatever
    // day the list was showing.
    val selectedDate = remember { mutableStateOf(LocalDate.now()) }
    val sessions = remember { mutableStateOf<List<AttendanceEntity>>(emptyList()) }

    // Both the id and the date are keys, so reusing the screen for another user or changing the
    // day cancels the running fetch and starts a new one.
    LaunchedEffect(studentId, selectedDate.value) {
        sessions.value = sessionsForSelectedDate(dao, studentId, selectedDate)
    }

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
                TextButton(onClick = onBack, content = ComposableSingletonsUserAttendanceHistoryScreen.backArrow)
                // maxLines = 1 keeps a long name on one line so the header height does not change.
                Text(
                    text = studentName,
                    modifier = Modifier.weight(1f),
                    color = ChatBDarkGreen,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                    maxLines = 1
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(
                onClick = { selectedDate.value = selectedDate.value.minusDays(1) },
                content = ComposableSingletonsUserAttendanceHistoryScreen.previousDayArrow
            )
            Text(
                text = selectedDate.value.format(historyDateFormatter),
                modifier = Modifier.weight(1f),
                color = ChatBTextDark,
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp
            )
            TextButton(
                onClick = { selectedDate.value = selectedDate.value.plusDays(1) },
                content = ComposableSingletonsUserAttendanceHistoryScreen.nextDayArrow
            )
        }

        // The list is empty both before the first fetch returns and for a day with no sessions, so
        // this message can show briefly on entry.
        if (sessions.value.isEmpty()) {
            Text(
                text = "No sessions for this day.",
                modifier = Modifier.padding(24.dp),
                color = ChatBTextGrey,
                fontSize = 15.sp
            )
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Rows are keyed by session.id. The label number comes from the position, so the first
            // session in the list is "Session 1" whatever its id.
            itemsIndexed(sessions.value, key = { _, session -> session.id }) { index, session ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                    shadowElevation = 1.dp
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(text = "Session ${index + 1}", color = ChatBTextDark, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                        Text(text = "Check-in: ${formatAttendanceTime(session.checkInAt)}", color = ChatBTextGrey, fontSize = 14.sp)
                        // A null checkOutAt, as for a session with no check-out yet, shows a dash
                        // in place of a time.
                        Text(
                            text = "Check-out: ${session.checkOutAt?.let { formatAttendanceTime(it) } ?: "—"}",
                            color = ChatBTextGrey,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}
