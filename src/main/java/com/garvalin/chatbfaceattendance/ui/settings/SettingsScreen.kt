/*
 * The settings screen: attendance mode and delays, voice and fee alerts, the data password, the
 * storage limit and usage with clearing of local data, the branches to import from, and the device
 * id. Every change is written through AttendanceSettingsManager at once; the screen shows what its
 * settings flow reads back.
 */
package com.garvalin.chatbfaceattendance.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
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
import com.garvalin.chatbfaceattendance.core.device.DeviceManager
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettings
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceType
import com.garvalin.chatbfaceattendance.core.storage.StorageDataManager
import com.garvalin.chatbfaceattendance.core.storage.StorageUsage
import com.garvalin.chatbfaceattendance.data.local.AppDatabase
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportBranch
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUserType
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUsersApiClient
import com.garvalin.chatbfaceattendance.ui.enrollment.loadStorageUsage
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey
import kotlinx.coroutines.launch

/**
 * Shows the stored settings and writes each change in its own coroutine from the remembered scope.
 * No control keeps its own copy of a setting, so it moves only when the settings flow emits the
 * saved value. The two sliders are the exception: they hold their drag position locally.
 */
@Composable
fun SettingsScreen(
    database: AppDatabase,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both managers are remembered without keys, so one instance of each serves the whole time the
    // screen is composed. The settings manager gets the application context, while the storage
    // manager gets the screen's context.
    val settingsManager = remember { AttendanceSettingsManager(context.applicationContext) }
    val storageManager = remember { StorageDataManager(context, database) }
    // Until the flow first emits, the screen shows a default AttendanceSettings, so on opening the
    // controls can briefly show defaults before the stored values replace them.
    val settings by settingsManager.settings.collectAsState(initial = AttendanceSettings())

    // These four are kept as MutableState objects rather than delegated vars because
    // refreshStorage and clearSelectedData take them as parameters and write them from their
    // coroutines.
    val storageUsage = remember { mutableStateOf<StorageUsage?>(null) }
    val storageLoading = remember { mutableStateOf(false) }
    val resultMessage = remember { mutableStateOf<String?>(null) }
    val clearInProgress = remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }
    // Remembered outside the dialog, so reopening the dialog keeps the last choice; it starts at
    // USERS.
    var selectedAction by remember { mutableStateOf(ClearDataAction.USERS) }
    // Stays empty, and the Device ID card shows no text, until the launched effect fills it.
    var deviceId by remember { mutableStateOf("") }
    var studentBranches by remember { mutableStateOf<List<ImportBranch>>(emptyList()) }
    var staffBranches by remember { mutableStateOf<List<ImportBranch>>(emptyList()) }
    var branchMessage by remember { mutableStateOf<String?>(null) }

    // Slider positions follow the finger and are saved when the drag ends; a stored value that
    // arrives later resets them.
    var delayMinutes by remember(settings.delayMinutes) { mutableFloatStateOf(settings.delayMinutes.toFloat()) }
    // Keyed on the stored detection delay in the same way as delayMinutes, so a newly read value
    // replaces the local position.
    var detectionDelay by remember(settings.detectionDelaySeconds) {
        mutableFloatStateOf(settings.detectionDelaySeconds.toFloat())
    }

    // Keyed on Unit, this runs once when the screen enters composition, in this order: device id,
    // storage figures, then both branch lists. The student and staff loads share one try. If the
    // student load throws, the staff load is skipped, both lists keep their previous value, and
    // the error text is shown in the branch card instead.
    LaunchedEffect(Unit) {
        deviceId = DeviceManager(context).getDisplayDeviceId()
        refreshStorage(storageManager, storageLoading, storageUsage)
        try {
            studentBranches = loadBranches(context, ImportUserType.STUDENT)
            staffBranches = loadBranches(context, ImportUserType.STAFF)
        } catch (e: Exception) {
            branchMessage = "Unable to load branches: ${e.message}"
        }
    }

    // Status bar and navigation bar padding keep the top bar and the content clear of the system
    // bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ChatBBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(Color.White)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack, content = backIcon)
            Text(
                text = "Settings",
                color = ChatBTextDark,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
        }

        // Only this body column scrolls; the top bar above it stays in place.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            SettingsCard("Attendance") {
                // The radio state comes from the stored attendance type. A tap only launches the
                // save, and the selection moves once the settings flow emits again.
                OptionRow("Check-in only", settings.attendanceType == AttendanceType.CHECK_IN_ONLY) {
                    scope.launch { setCheckInOnlyAttendance(settingsManager) }
                }
                OptionRow("Automatic check-out", settings.attendanceType == AttendanceType.AUTOMATIC) {
                    scope.launch { setAutomaticAttendance(settingsManager) }
                }
                Text("Minimum minutes before check-out: ${delayMinutes.toInt()}", color = ChatBTextDark)
                // With steps = 59 the range 0..60 has 59 stops between its ends, giving 61
                // positions one minute apart, so values snap to whole minutes and toInt above
                // loses nothing. Dragging only updates delayMinutes. The save runs once, on
                // release, and reads the value current at that moment.
                Slider(
                    value = delayMinutes,
                    onValueChange = { delayMinutes = it },
                    onValueChangeFinished = { scope.launch { saveDelayMinutes(settingsManager, delayMinutes) } },
                    valueRange = 0f..60f,
                    steps = 59
                )
                Text("Recognition delay: ${detectionDelay.toInt()} s", color = ChatBTextDark)
                // The same pattern applies here: 0..10 with 9 steps gives 11 positions, one second
                // apart, and the value is saved once the drag ends.
                Slider(
                    value = detectionDelay,
                    onValueChange = { detectionDelay = it },
                    onValueChangeFinished = { scope.launch { saveDetectionDelaySeconds(settingsManager, detectionDelay) } },
                    valueRange = 0f..10f,
                    steps = 9
                )
            }

            SettingsCard("Alerts and security") {
                // Each switch shows its stored flag and passes the new value, the opposite of
                // checked, to its own setter. The four settings are independent here; none of them
                // disables another.
                SwitchRow("Voice announcements", settings.voiceEnabled) {
                    scope.launch { setVoiceEnabled(settingsManager, it) }
                }
                SwitchRow("Pending fee alert", settings.feeAlertEnabled) {
                    scope.launch { setFeeAlertEnabled(settingsManager, it) }
                }
                SwitchRow("Fee alert voice", settings.feeAlertVoiceEnabled) {
                    scope.launch { setFeeAlertVoiceEnabled(settingsManager, it) }
                }
                SwitchRow("Data password", settings.dataPasswordEnabled) {
                    scope.launch { setDataPasswordEnabled(settingsManager, it) }
                }
            }

            SettingsCard("Storage") {
                // Each option pairs a megabyte figure with its own setter. The radio is selected
                // where the stored maxStorageMb equals the figure, so a stored value of 1024
                // selects "1024 MB". A stored value outside this list leaves all five unselected.
                listOf(
                    100 to ::setMaxStorageTo100Mb,
                    250 to ::setMaxStorageTo250Mb,
                    500 to ::setMaxStorageTo500Mb,
                    1024 to ::setMaxStorageTo1024Mb,
                    2048 to ::setMaxStorageTo2048Mb
                ).forEach { (megabytes, save) ->
                    OptionRow("$megabytes MB", settings.maxStorageMb == megabytes) {
                        scope.launch { save(settingsManager) }
                    }
                }
                // While a refresh runs, the previous figures stay on screen below this line,
                // because refreshStorage replaces storageUsage only when the new sums arrive.
                if (storageLoading.value) {
                    Text("Calculating storage…", color = ChatBTextGrey)
                }
                // Nothing in this block is shown until the first refresh has produced a usage.
                storageUsage.value?.let { usage ->
                    Text(
                        "Users: ${usage.userCount} (${usage.faceImageCount} face images), " +
                            StorageDataManager.formatBytes(usage.usersBytes),
                        color = ChatBTextDark
                    )
                    Text(
                        "Attendance: ${usage.attendanceCount} records (${usage.pendingAttendanceCount} not synced), " +
                            StorageDataManager.formatBytes(usage.attendanceBytes),
                        color = ChatBTextDark
                    )
                    Text(
                        "Total: ${StorageDataManager.formatBytes(usage.totalBytes)} of ${settings.maxStorageMb} MB",
                        color = ChatBTextDark,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The limit is turned into bytes with Long arithmetic. At 2048 MB it is 2048 ×
                    // 1024 × 1024 = 2,147,483,648, one more than Int.MAX_VALUE, so an Int product
                    // would overflow. The notice appears once usage reaches or passes the limit;
                    // for example, 100 MB is 104,857,600 bytes.
                    if (usage.totalBytes >= settings.maxStorageMb * 1024L * 1024L) {
                        storageFullNotice()
                    }
                }
                // The button only opens the dialog. It is disabled from the moment a clear is
                // confirmed, because the confirm handler sets clearInProgress before launching the
                // work.
                TextButton(
                    onClick = { showClearDialog = true },
                    enabled = !clearInProgress.value,
                    content = clearDataButtonText
                )
                // Written by clearSelectedData, which receives this state; shown only while it is
                // non-null.
                resultMessage.value?.let { Text(it, color = ChatBTextGrey) }
            }

            SettingsCard("Branches to import") {
                branchMessage?.let { Text(it, color = ChatBTextGrey) }
                // The ticked set comes from the stored settings. The callback receives the whole
                // new set, which is saved in place of the old one.
                BranchChoice("Student branches", studentBranches, settings.studentBranchIds) {
                    scope.launch { saveStudentBranchIds(settingsManager, it) }
                }
                BranchChoice("Staff branches", staffBranches, settings.staffBranchIds) {
                    scope.launch { saveStaffBranchIds(settingsManager, it) }
                }
            }

            SettingsCard("Device ID") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(deviceId, modifier = Modifier.weight(1f), color = ChatBTextDark)
                    // Puts the device id currently held in deviceId on the system clipboard as
                    // plain text labelled "Device ID", then confirms with a short toast.
                    IconButton(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Device ID", deviceId))
                            Toast.makeText(context, "Device ID copied", Toast.LENGTH_SHORT).show()
                        },
                        content = copyDeviceIdIcon
                    )
                }
            }
        }
    }

    // The dialog is composed after the screen's column, so it appears over it. Closing it any way
    // other than the confirm button clears nothing.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            title = dataManagementTitle,
            text = {
                Column {
                    // Options appear in the enum's declaration order. Because this when is an
                    // exhaustive expression, any new ClearDataAction fails to compile until it
                    // gets a label here.
                    ClearDataAction.entries.forEach { action ->
                        val label = when (action) {
                            ClearDataAction.USERS -> "Clear users and face data"
                            ClearDataAction.ATTENDANCE -> "Clear attendance records"
                            ClearDataAction.ALL -> "Clear all local data"
                        }
                        OptionRow(label, selectedAction == action) { selectedAction = action }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearDialog = false
                        clearInProgress.value = true
                        scope.launch {
                            // The dialog is already closed and clearInProgress already set when
                            // this coroutine starts, so the clear button stays disabled while the
                            // work runs. The call receives the action chosen at confirm time along
                            // with all four storage states.
                            clearSelectedData(
                                selectedAction,
                                storageManager,
                                resultMessage,
                                storageLoading,
                                storageUsage,
                                clearInProgress
                            )
                        }
                    },
                    content = okButtonText
                )
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }, content = cancelButtonText)
            }
        )
    }
}

/**
 * Reloads the storage figures, with storageLoading set while the sums run.
 */
internal suspend fun refreshStorage(
    storageManager: StorageDataManager,
    storageLoading: MutableState<Boolean>,
    storageUsage: MutableState<StorageUsage?>
) {
    // The flag brackets the load so the card shows its calculating line meanwhile. The old usage
    // stays readable until the next line replaces it.
    storageLoading.value = true
    storageUsage.value = loadStorageUsage(storageManager)
    storageLoading.value = false
}

/**
 * Asks the backend for the student (institute) or staff branches of the signed-in account; with no
 * session or no body the list is empty.
 */
private suspend fun loadBranches(context: Context, type: ImportUserType): List<ImportBranch> {
    // With no stored session the function returns before any network call is made.
    val session = SecureSessionManager(context.applicationContext).getSession() ?: return emptyList()
    val api = ImportUsersApiClient.getApi(context)
    // The blank Authorization default gets the session's bearer token from NetworkModule.
    val response = when (type) {
        // Both requests take the account type id from the session; only the endpoint differs by
        // user type.
        ImportUserType.STUDENT -> api.getInstituteBranches(accountTypeId = session.accountTypeId)
        ImportUserType.STAFF -> api.getStaffBranches(accountTypeId = session.accountTypeId)
    }
    // A null body, or a body whose branches are null, gives an empty list rather than an
    // exception.
    return response.body()?.branches.orEmpty()
}

/**
 * Lays out content in a padded column inside a full-width white card under a bold green title. It
 * leaves 12 dp below each card so stacked cards are spaced apart.
 */
@Composable
private fun SettingsCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(title, color = ChatBGreen, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            content()
        }
    }
}

/**
 * The whole row is the click target. The radio button gets onClick = null, so it only draws the
 * state, and a tap anywhere on the row calls onClick once through selectable. Tapping a row that
 * is already selected still calls onClick.
 */
@Composable
private fun OptionRow(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(text, modifier = Modifier.padding(start = 8.dp, top = 10.dp, bottom = 10.dp), color = ChatBTextDark)
    }
}

/**
 * toggleable passes the inverted value to onCheckedChange, so tapping a row whose checked is true
 * reports false. The switch itself takes no input.
 */
@Composable
private fun SwitchRow(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, modifier = Modifier.weight(1f), color = ChatBTextDark)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * One checkbox per branch the backend returned; ticking or clearing one saves the whole set.
 */
@Composable
private fun BranchChoice(
    title: String,
    branches: List<ImportBranch>,
    selectedIds: Set<String>,
    onChange: (Set<String>) -> Unit
) {
    // Rows follow the order in which the backend returned the branches.
    Text(title, color = ChatBTextDark, fontWeight = FontWeight.SemiBold)
    if (branches.isEmpty()) {
        Text("No branches", color = ChatBTextGrey)
    }
    // A branch without an _id is skipped, so it can be neither shown nor saved.
    branches.forEach { branch ->
        val id = branch._id ?: return@forEach
        // Ids in selectedIds that no listed branch carries are kept when other boxes are toggled,
        // because each new set is built from selectedIds by adding or removing one id.
        val checked = id in selectedIds
        // Example: with {a} saved, ticking b sends {a, b}; clearing a afterwards, once the flow
        // has emitted, sends {b}.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = checked, onValueChange = { onChange(if (it) selectedIds + id else selectedIds - id) }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = checked, onCheckedChange = null)
            // A branch without a name is labelled with its id instead.
            Text(branch.name ?: id, modifier = Modifier.padding(start = 8.dp, top = 10.dp, bottom = 10.dp), color = ChatBTextDark)
        }
    }
}
