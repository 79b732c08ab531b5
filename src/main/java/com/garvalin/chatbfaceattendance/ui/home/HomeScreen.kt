/*
 * The signed-in start screen: today's attendance counts for students and staff against their
 * totals, a cloud badge while records wait for upload, the Start button for attendance, the four
 * actions (Registered Users, Attendance History, Fee Collection, Settings) and a log-out that asks
 * first. The counts come in from the caller, which reads them from the database.
 */
package com.garvalin.chatbfaceattendance.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.chatbfaceattendance.R
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBDarkGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBError
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBLightGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The only state the screen owns is the log-out dialog flag. Every count, the pending badge and
 * each navigation callback come from parameters, so the screen updates only when the caller passes
 * new values.
 */
@Composable
fun HomeScreen(
    uniqueStudentsToday: Int,
    totalStudents: Int,
    uniqueStaffToday: Int,
    totalStaff: Int,
    pendingSyncCount: Int,
    onRegisterUsers: () -> Unit,
    onAttendance: () -> Unit,
    onAttendanceHistory: () -> Unit,
    onFeeCollection: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit
) {
    // This uses remember rather than rememberSaveable. If the activity is recreated while the
    // dialog is open, the dialog is closed again afterwards.
    var showLogoutDialog by remember { mutableStateOf(false) }
    // The date is formatted once when the screen enters composition, so it keeps the earlier day
    // if left open past midnight. Locale.ENGLISH keeps the weekday and month abbreviations in
    // English whatever the device language, and "d" prints the day without a leading zero.
    val today = remember { LocalDate.now().format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH)) }
    // The list is rebuilt on every recomposition. Its order sets the grid below: chunked(2) gives
    // a row of Registered Users and Attendance History, then a row of Fee Collection and Settings.
    val actions = listOf(
        HomeAction("Registered Users", Icons.Rounded.Groups, onRegisterUsers),
        HomeAction("Attendance History", Icons.Rounded.History, onAttendanceHistory),
        HomeAction("Fee Collection", Icons.Rounded.Payments, onFeeCollection),
        HomeAction("Settings", Icons.Rounded.Settings, onSettings),
    )

    // A lazy column lets the whole screen scroll on short displays. The status-bar and
    // navigation-bar padding keep the first and last items clear of the system bars.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(ChatBBackground).statusBarsPadding().navigationBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.background(ChatBGreen, CircleShape)) {
                    ComposableSingletonsHomeScreen.faceBadgeIcon()
                }
                // weight(1f) gives the title column all the width left over. This pushes the sync
                // badge and the log-out button to the right edge.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(stringResource(R.string.app_name), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = ChatBTextDark)
                    Text(today, fontSize = 13.sp, color = ChatBTextGrey)
                }
                // Shown only while records wait for upload; the number says how many.
                if (pendingSyncCount > 0) {
                    // The badge shows the count unchanged, with no cap: 7 shows "7" and 120 shows
                    // "120".
                    BadgedBox(badge = { Badge { Text("$pendingSyncCount") } }) {
                        // The orange circle sets the pending state apart from the green app badge
                        // on the left of the row.
                        Box(Modifier.background(Color(0xFFF57C00), CircleShape)) {
                            ComposableSingletonsHomeScreen.syncPendingBadgeIcon()
                        }
                    }
                }
                // Tapping here only raises the confirmation dialog. onLogout itself runs only from
                // the dialog's confirm button.
                IconButton(onClick = { showLogoutDialog = true }) {
                    Icon(Icons.Rounded.PowerSettingsNew, contentDescription = "Log out", tint = ChatBError)
                }
            }
        }

        item {
            Card(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(18.dp)) {
                    Text("Today's Attendance", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = ChatBTextDark)
                    Spacer(Modifier.height(12.dp))
                    // Both tiles get weight(1f), so they split the card's width equally whatever
                    // their numbers are.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        HomeCountTile("Students", uniqueStudentsToday, totalStudents, Modifier.weight(1f))
                        HomeCountTile("Staff", uniqueStaffToday, totalStaff, Modifier.weight(1f))
                    }
                }
            }
        }

        item {
            Card(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), CardDefaults.cardColors(containerColor = ChatBDarkGreen)) {
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Mark Attendance", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
                        Text("Check in and out by face", fontSize = 13.sp, color = ChatBLightGreen)
                    }
                    // The button calls onAttendance directly, with no confirmation step.
                    Button(
                        onClick = onAttendance,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = ChatBDarkGreen),
                        content = ComposableSingletonsHomeScreen.startButtonContent
                    )
                }
            }
        }

        // chunked(2) turns the four actions into two rows of two. With an odd number of actions,
        // the last row would hold one card, and weight(1f) would stretch it across the full width.
        items(actions.chunked(2)) { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { action ->
                    HomeActionCard(action, Modifier.weight(1f))
                }
            }
        }

        item(content = ComposableSingletonsHomeScreen.footerCaption)
    }

    // The dialog is composed outside the LazyColumn. It therefore overlays the whole screen
    // instead of scrolling with the items.
    if (showLogoutDialog) {
        // Confirm clears the flag before calling onLogout, so the dialog is gone even if onLogout
        // navigates away at once. Tapping outside and Cancel only clear the flag.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutDialog = false
                        onLogout()
                    },
                    content = ComposableSingletonsHomeScreen.logOutConfirmLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }, content = ComposableSingletonsHomeScreen.cancelLabel)
            },
            icon = ComposableSingletonsHomeScreen.logOutIcon,
            title = ComposableSingletonsHomeScreen.logOutTitle,
            text = ComposableSingletonsHomeScreen.logOutText
        )
    }
}

/** One count against its total, for example "3 / 54" students present. */
@Composable
private fun HomeCountTile(label: String, present: Int, total: Int, modifier: Modifier) {
    // The caller's modifier comes first, so the row's weight applies to the tile. The background
    // is set before the padding, so the tinted rounded area also covers the 14 dp inner padding.
    Column(modifier.background(ChatBLightGreen, RoundedCornerShape(14.dp)).padding(14.dp)) {
        Text(label, fontSize = 13.sp, color = ChatBTextGrey)
        Text("$present / $total", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = ChatBDarkGreen)
        Text("present today", fontSize = 12.sp, color = ChatBTextGrey)
    }
}

@Composable
private fun HomeActionCard(action: HomeAction, modifier: Modifier) {
    // The clickable is added to the incoming modifier, so the whole card, not just its icon or
    // title, runs the action's callback.
    Card(
        modifier.clickable(onClick = action.onClick),
        RoundedCornerShape(18.dp),
        CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            // The icon sits in a light-green circle with 10 dp padding around the 24 dp icon. Its
            // content description is null, because the title text below already names the action.
            Box(Modifier.background(ChatBLightGreen, CircleShape).padding(10.dp)) {
                Icon(action.icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = ChatBDarkGreen)
            }
            Spacer(Modifier.height(10.dp))
            Text(action.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = ChatBTextDark)
        }
    }
}
