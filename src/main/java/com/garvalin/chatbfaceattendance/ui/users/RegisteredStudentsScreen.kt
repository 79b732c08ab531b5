/*
 * Lists the registered students and staff from StudentDao, each with photo, name, code and face
 * status. The search field and the filter dialog narrow the list in memory. A card's menu opens
 * face enrollment or deletes the user after a confirmation. Add User offers Student and Staff, and
 * Import runs StudentImportJob or StaffImportJob through UserImportRepository, showing progress,
 * then the result or the failure.
 */
package com.garvalin.chatbfaceattendance.ui.users

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.data.network.importusers.UserImportResult
import com.garvalin.chatbfaceattendance.data.repository.ImportProgress
import com.garvalin.chatbfaceattendance.data.repository.UserImportRepository
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBError
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey
import com.garvalin.chatbfaceattendance.ui.users.ComposableSingletonsRegisteredUsersScreen as Singletons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gets its StudentDao from DatabaseProvider, since the caller passes none. A null filter value
 * means that filter is off.
 */
@Composable
fun RegisteredStudentsScreen(onBack: () -> Unit, onEnrollFace: (StudentEntity) -> Unit, onAddStaff: () -> Unit, onAddStudent: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so the DAO is fetched once while this screen stays composed. It uses
    // the application context, so it is not tied to the hosting activity.
    val studentDao = remember { DatabaseProvider.getDatabase(context.applicationContext).studentDao() }
    val importRepository = remember {
        // The repository is built once and shares the same DAO the list reads from. A fresh
        // SecureSessionManager goes with it.
        UserImportRepository(context.applicationContext, studentDao, SecureSessionManager(context.applicationContext))
    }
    // The remembered source is collected for as long as the screen is composed, and every emission
    // recomposes the list. Until the first emission arrives, users is empty, so the list briefly
    // shows no rows.
    val users by remember { studentDao.getAllStudents() }.collectAsState(initial = emptyList())

    // searchQuery and the three filters are plain remembered state. They are lost when the screen
    // leaves composition.
    var searchQuery by remember { mutableStateOf("") }
    var userTypeFilter by remember { mutableStateOf<String?>(null) }
    var faceFilter by remember { mutableStateOf<Boolean?>(null) }
    var branchFilter by remember { mutableStateOf<String?>(null) }
    var showFilterDialog by remember { mutableStateOf(false) }
    var showAddUserDialog by remember { mutableStateOf(false) }
    var showImportDialog by remember { mutableStateOf(false) }
    // These four stay as MutableState objects rather than delegated vars because the import jobs
    // receive the objects themselves and write progress, result, error and the running flag into
    // them.
    val importProgress = remember { mutableStateOf<ImportProgress?>(null) }
    val importResult = remember { mutableStateOf<UserImportResult?>(null) }
    val importError = remember { mutableStateOf<String?>(null) }
    val importInProgress = remember { mutableStateOf(false) }

    // Search matches the name or the member code, ignoring case; a branch matches one of the
    // user's comma-joined branch names.
    val filteredUsers = users.filter { user ->
        (searchQuery.isBlank() || user.name.contains(searchQuery.trim(), ignoreCase = true) || user.memberCode.contains(searchQuery.trim(), ignoreCase = true)) &&
            (userTypeFilter == null || user.userType == userTypeFilter) &&
            (faceFilter == null || user.faceRegistered == faceFilter) &&
            (branchFilter == null || user.branchNames.split(", ").contains(branchFilter))
    }

    // The caller clears the earlier result and error and raises the in-progress flag, as the jobs
    // expect.
    fun startImport(run: suspend () -> Unit) {
        // Closes the Students/Staff choice dialog before the import starts.
        showImportDialog = false
        importProgress.value = null
        importResult.value = null
        importError.value = null
        // Setting this flag disables the Import button and brings up the non-dismissable progress
        // dialog further down.
        importInProgress.value = true
        // The coroutine runs in the composition's scope, so it is cancelled if the screen leaves
        // composition mid-import.
        scope.launch { run() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ChatBBackground)
    ) {
        // statusBarsPadding keeps the header row below the system status bar while its white
        // background still fills the space behind it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .statusBarsPadding()
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onBack is passed straight to the button, so navigation is left to the caller.
            IconButton(onClick = onBack, content = Singletons.backIcon)
            // weight(1f) lets the title take the spare width, which pushes the filter button to
            // the right edge.
            Text(
                text = "Registered Users",
                modifier = Modifier.weight(1f),
                color = ChatBTextDark,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp
            )
            IconButton(onClick = { showFilterDialog = true }, content = Singletons.filterIcon)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each keystroke updates searchQuery, which recomposes the screen and filters again.
            // The query is trimmed only when matching, so spaces typed around it do not block a
            // match.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.weight(1f),
                placeholder = Singletons.searchPlaceholder,
                leadingIcon = Singletons.searchIcon,
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // Disabled while importInProgress is true, so a second import cannot start while the
            // first is running.
            Button(
                onClick = { showImportDialog = true },
                enabled = !importInProgress.value,
                colors = ButtonDefaults.buttonColors(containerColor = ChatBGreen),
                content = Singletons.importButtonText
            )
            Button(
                onClick = { showAddUserDialog = true },
                colors = ButtonDefaults.buttonColors(containerColor = ChatBGreen),
                contentPadding = PaddingValues(horizontal = 12.dp),
                content = Singletons.addUserIcon
            )
        }

        // weight(1f) gives the list whatever height the header and search rows leave, and the list
        // scrolls inside it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The row content is built from the filtered list together with onEnrollFace, the
            // coroutine scope and the DAO. Index i therefore refers to filteredUsers[i], not
            // users[i].
            val itemContent = StudentItemContent(filteredUsers, onEnrollFace, scope, studentDao)
            // Keying rows by studentId lets a row keep its remembered state, such as an open menu
            // or loaded photo, when filtering shifts positions. studentId has to be unique in the
            // list, because LazyColumn rejects duplicate keys.
            items(
                count = filteredUsers.size,
                key = ItemKeyLookup({ (it as StudentEntity).studentId }, filteredUsers),
                contentType = ItemContentTypeLookup(ContentTypeNull, filteredUsers)
            ) { index -> itemContent(this, index) }
        }
    }

    // The Add User dialog offers one button per user kind. Each button closes the dialog before
    // calling the caller's callback, so the dialog is gone when the caller navigates.
    if (showAddUserDialog) {
        AlertDialog(
            onDismissRequest = { showAddUserDialog = false },
            title = Singletons.addUserDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            showAddUserDialog = false
                            onAddStaff()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = ChatBGreen),
                        content = Singletons.addStaffButtonText
                    )
                    Button(
                        onClick = {
                            showAddUserDialog = false
                            onAddStudent()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = ChatBGreen),
                        content = Singletons.addStudentButtonText
                    )
                }
            },
            confirmButton = Singletons.emptyAddUserConfirmButton,
            dismissButton = {
                TextButton(onClick = { showAddUserDialog = false }, content = Singletons.addUserCancelButtonText)
            }
        )
    }

    // Both buttons start an import. Confirm imports students and dismiss imports staff, so the
    // dismiss button here does not just close the dialog. Tapping outside is the only way to leave
    // without importing.
    if (showImportDialog) {
        AlertDialog(
            onDismissRequest = { showImportDialog = false },
            title = Singletons.importDialogTitle,
            text = Singletons.importDialogText,
            confirmButton = {
                TextButton(
                    onClick = { startImport { StudentImportJob(importRepository, importProgress, importResult, importError, importInProgress).run() } },
                    content = Singletons.importStudentsButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { startImport { StaffImportJob(importRepository, importProgress, importResult, importError, importInProgress).run() } },
                    content = Singletons.importStaffButtonText
                )
            }
        )
    }

    // While the import runs the dialog cannot be dismissed and has no button; it then turns into
    // the result dialog.
    val result = importResult.value
    // The dialog shows while a run is active and stays up afterwards as long as a result is
    // stored. Clearing importResult is what finally removes it.
    if (importInProgress.value || result != null) {
        // progress stays null until the job reports its first update. The text below shows
        // "Starting..." until then.
        val progress = importProgress.value
        AlertDialog(
            onDismissRequest = { if (!importInProgress.value) importResult.value = null },
            title = { Text(if (importInProgress.value) "Importing..." else "Import Complete") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The spinner appears only while running. Once the run ends, the same row
                    // shows the summary without the spinner.
                    if (importInProgress.value) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = ChatBGreen)
                    }
                    // The summary is shown only once a result exists and the run has ended. For
                    // example, totalFound 12, importedCount 10 and skippedCount 2 read "Found 12,
                    // imported 10, skipped 2."
                    Text(
                        text = if (result != null && !importInProgress.value) {
                            "Found ${result.totalFound}, imported ${result.importedCount}, skipped ${result.skippedCount}."
                        } else {
                            // Shows the job's message with its counts on a second line, for
                            // example "Fetched 40, imported 35".
                            progress?.let { "${it.message}\nFetched ${it.fetchedCount}, imported ${it.importedCount}" } ?: "Starting..."
                        },
                        modifier = Modifier.padding(start = 12.dp)
                    )
                }
            },
            confirmButton = if (importInProgress.value) {
                // Because this confirm slot is empty while running and the dismiss handler also
                // checks the flag, the running dialog can only close when the job clears
                // importInProgress.
                Singletons.emptyImportConfirmButton
            } else {
                { TextButton(onClick = { importResult.value = null }, content = Singletons.importDoneButtonText) }
            }
        )
    }

    val error = importError.value
    // The error dialog waits until the run has ended, so it never stacks on top of the progress
    // dialog. Setting importError to null from either the button or dismissal hides it.
    if (error != null && !importInProgress.value) {
        AlertDialog(
            onDismissRequest = { importError.value = null },
            title = Singletons.importFailedTitle,
            text = { Text(error) },
            confirmButton = {
                TextButton(onClick = { importError.value = null }, content = Singletons.importErrorOkButtonText)
            }
        )
    }

    if (showFilterDialog) {
        // The choices are drafts until Apply; Clear all turns every filter off at once.
        var draftType by remember { mutableStateOf(userTypeFilter) }
        // These drafts are remembered inside the if block, so they are dropped when the dialog
        // closes. Each time it opens they start again from the live filters, which means
        // cancelling discards unapplied choices.
        var draftFace by remember { mutableStateOf(faceFilter) }
        var draftBranch by remember { mutableStateOf(branchFilter) }
        // Branch chips come from the branch names across all users, not only the filtered ones.
        // For example, "North, South" and "South" give the chips North and South. Blank parts are
        // dropped, so users without a branch add no empty chip.
        val branches = users.flatMap { it.branchNames.split(", ") }.filter { it.isNotBlank() }.distinct().sorted()
        AlertDialog(
            onDismissRequest = { showFilterDialog = false },
            title = Singletons.filterDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The null option stands for All, which matches the main screen's rule that a
                    // null filter is off.
                    FilterChipRow("User type", listOf(null to "All", "STUDENT" to "Students", "STAFF" to "Staff"), draftType) { draftType = it }
                    FilterChipRow("Face", listOf(null to "All", true to "Registered", false to "Not registered"), draftFace) { draftFace = it }
                    // Each branch's name is both its value and its label, so applying a branch
                    // filter compares the exact name against each user's split branch list.
                    FilterChipRow("Branch", listOf(null to "All") + branches.map { it to it }, draftBranch) { draftBranch = it }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        userTypeFilter = null
                        faceFilter = null
                        branchFilter = null
                        showFilterDialog = false
                    },
                    content = Singletons.clearFiltersButtonText
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        userTypeFilter = draftType
                        faceFilter = draftFace
                        branchFilter = draftBranch
                        showFilterDialog = false
                    },
                    content = Singletons.applyFiltersButtonText
                )
            }
        )
    }
}

/** One labelled row of chips of which exactly one is selected. */
@Composable
private fun <T> FilterChipRow(label: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // The label sits above its chips, and both are emitted into the dialog's column.
    Text(text = label, color = ChatBTextGrey, fontSize = 13.sp)
    // Scrolls sideways, so a long branch list stays on one line instead of wrapping.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A chip is selected when its value equals selected. When selected is null, the
        // null-valued All chip is the one shown as selected.
        options.forEach { (value, text) ->
            FilterChip(selected = selected == value, onClick = { onSelect(value) }, label = { Text(text) })
        }
    }
}

/**
 * Tapping the card and Improve Recognition both run onClick; Delete User asks first and only then
 * runs onDelete. The photo is the enrolled face picture, loaded off the main thread.
 */
@Composable
fun UserCard(student: StudentEntity, onClick: () -> Unit, onLongClick: () -> Unit, onDelete: () -> Unit) {
    // The menu and delete-confirmation flags are per card, so opening one card's menu leaves the
    // others closed.
    var showMenu by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Keyed on faceImagePath, so a new enrolled picture reloads it. With no path, or before
    // loading finishes, photo stays null and the initial letter is shown.
    val photo by produceState<Bitmap?>(null, student.faceImagePath) {
        value = student.faceImagePath?.let { path -> withContext(Dispatchers.IO) { loadUserBitmap(path) } }
    }

    // clip comes before combinedClickable, so the click ripple is cut to the rounded corners. A
    // long press calls onLongClick, which this card's menu never triggers.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar is a 48 dp circle with a faint green tint behind the photo or the letter.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(ChatBGreen.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // Copied to a local val because a delegated property cannot be smart-cast to
                // non-null.
                val bitmap = photo
                if (bitmap != null) {
                    // Crop fills the circle without stretching the photo. There is no content
                    // description because the name is shown right beside it.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Falls back to the uppercased first letter of the name. An empty name gives
                    // an empty circle.
                    Text(text = student.name.take(1).uppercase(), color = ChatBGreen, fontWeight = FontWeight.Bold)
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                Text(text = student.name, color = ChatBTextDark, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Any userType other than "STAFF" is labelled Student. A blank memberCode is
                // filtered out, so code "S102" gives "S102  •  Student" and a blank code gives
                // just "Student".
                Text(
                    text = listOf(student.memberCode, if (student.userType == "STAFF") "Staff" else "Student")
                        .filter { it.isNotBlank() }
                        .joinToString("  •  "),
                    color = ChatBTextGrey,
                    fontSize = 12.sp
                )
                // Green or error red, so users still needing face enrollment stand out in the
                // list.
                Text(
                    text = if (student.faceRegistered) "Face registered" else "Face not registered",
                    color = if (student.faceRegistered) ChatBGreen else ChatBError,
                    fontSize = 12.sp
                )
            }
            // The Box anchors the dropdown to the options button, so the menu opens beside it.
            Box {
                IconButton(onClick = { showMenu = true }, content = Singletons.userOptionsIcon)
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    // Improve Recognition closes the menu and then runs the same onClick as
                    // tapping the card.
                    DropdownMenuItem(
                        text = Singletons.improveRecognitionMenuText,
                        onClick = {
                            showMenu = false
                            onClick()
                        }
                    )
                    // Delete User only closes the menu and raises the confirmation. Nothing is
                    // deleted until that dialog is confirmed.
                    DropdownMenuItem(
                        text = Singletons.deleteUserMenuText,
                        onClick = {
                            showMenu = false
                            showDeleteDialog = true
                        }
                    )
                }
            }
        }
    }

    // The confirmation has a title and two buttons but no body text. Confirming closes it before
    // onDelete runs.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        onDelete()
                    },
                    content = Singletons.deleteButtonText
                )
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }, content = Singletons.deleteCancelButtonText)
            },
            title = Singletons.deleteUserDialogTitle
        )
    }
}
