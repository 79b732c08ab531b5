/*
 * Runs the whole signed-in app as one composable that swaps screens by an AppScreen value held in
 * remembered state, with no navigation library and no back stack. Dashboard counts come from
 * database flows collected as state. Repositories and managers are built once per database with
 * remember. Values a screen needs, such as a fee code, a history student or a student to enroll,
 * are written just before the screen switch that reads them. Screens opened through requestScreen
 * may first pass a password dialog, and only a successful authRepository.verifyPassword moves
 * currentScreen to the parked target.
 */
package com.garvalin.chatbfaceattendance.navigation

import android.widget.Toast
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettings
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.storage.StorageDataManager
import com.garvalin.chatbfaceattendance.data.local.AppDatabase
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.data.network.attendance.AttendanceSyncRepository
import com.garvalin.chatbfaceattendance.data.repository.AuthRepository
import com.garvalin.chatbfaceattendance.data.repository.FeeCollectionRepository
import com.garvalin.chatbfaceattendance.ui.AttendanceCameraScreen
import com.garvalin.chatbfaceattendance.ui.attendance.AttendanceHistoryScreen
import com.garvalin.chatbfaceattendance.ui.attendance.UserAttendanceHistoryScreen
import com.garvalin.chatbfaceattendance.ui.enrollment.FaceEnrollmentScreen
import com.garvalin.chatbfaceattendance.ui.fee.FeeCollectionScreen
import com.garvalin.chatbfaceattendance.ui.fee.StudentFeeDetailsScreen
import com.garvalin.chatbfaceattendance.ui.home.HomeScreen
import com.garvalin.chatbfaceattendance.ui.security.AccountPasswordDialog
import com.garvalin.chatbfaceattendance.ui.settings.SettingsScreen
import com.garvalin.chatbfaceattendance.ui.users.RegisteredStudentsScreen
import com.garvalin.chatbfaceattendance.ui.users.StudentEnrollmentScreen
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * The database supplies every DAO and is the key for the remembered repositories; onLogout is
 * handed unchanged to the home screen's logout action.
 */
@Composable
fun ChatBFaceAttendanceApp(database: AppDatabase, authRepository: AuthRepository, onLogout: () -> Unit) {

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Drives the Crossfade below; every navigation is a plain assignment, so each onBack names its
    // own destination.
    var currentScreen by remember { mutableStateOf(AppScreen.HOME) }
    // Set to ATTENDANCE_CAMERA or FEE_COLLECTION by whichever screen opens fee details, so the one
    // details screen returns to the right caller on back or after payment.
    var nextScreenAfterDetails by remember { mutableStateOf(AppScreen.HOME) }
    // Starts empty, so StudentFeeDetailsScreen receives "" if it is ever reached without a
    // selection being written first.
    var selectedSubscriptionCode by remember { mutableStateOf("") }
    var selectedAttendanceStudentId by remember { mutableStateOf("") }
    var selectedAttendanceStudentName by remember { mutableStateOf("") }
    // Null means no student is chosen; the FACE_ENROLLMENT branch falls back to
    // REGISTERED_STUDENTS in that case, and both enrollment exits reset it to null.
    var selectedStudentForFaceEnrollment by remember { mutableStateOf<StudentEntity?>(null) }
    val attendanceSettingsManager = remember { AttendanceSettingsManager(context.applicationContext) }
    // Until the settings flow emits, a default AttendanceSettings() is used, so requestScreen
    // reads that default for any tap before the first emission.
    val attendanceSettings by attendanceSettingsManager.settings.collectAsState(initial = AttendanceSettings())
    val storageDataManager = remember(database) { StorageDataManager(context.applicationContext, database) }
    // Non-null exactly while the password dialog is shown; it holds the screen to open once
    // verification succeeds.
    var protectedScreen by remember { mutableStateOf<AppScreen?>(null) }
    var passwordError by remember { mutableStateOf<String?>(null) }
    // True while verifyPassword is running; it is passed to the dialog as its loading flag and
    // blocks dismissal.
    var isVerifyingPassword by remember { mutableStateOf(false) }
    // Read at each composition in ISO year-month-day form as the date key for both per-day counts
    // below, so a recomposition after midnight (each navigation, home included) moves them to the
    // new day.
    val todayDate = LocalDate.now().toString()

    // Live attendance counts for today
    val uniqueStudentsToday = database.attendanceDao()
        .observeUniqueUsersForDateAndType(todayDate, "STUDENT")
        .collectAsState(initial = 0)

    // Each count flow starts at 0 until the database first emits, so the home screen can briefly
    // show zeros.
    val totalStudents = database.studentDao()
        .observeUserCountByType("STUDENT")
        .collectAsState(initial = 0)

    val uniqueStaffToday = database.attendanceDao()
        .observeUniqueUsersForDateAndType(todayDate, "STAFF")
        .collectAsState(initial = 0)

    val totalStaff = database.studentDao()
        .observeUserCountByType("STAFF")
        .collectAsState(initial = 0)
    // Read through .value inside the Crossfade together with the four counts above, so any
    // database change recomposes HomeScreen with fresh numbers.
    val pendingSyncCount = database.attendanceDao()
        .observePendingSyncCount()
        .collectAsState(initial = 0)
    // Keyed on database, so the same instance survives recomposition and is rebuilt only when a
    // different database is passed in.
    val attendanceSyncRepository = remember(database) {
        AttendanceSyncRepository(
            context.applicationContext,
            database
        )
    }
    // The SecureSessionManager is created inside the remember block, so a new one is made only
    // when this repository is rebuilt; fee collection and fee details share this instance.
    val feeCollectionRepository = remember(database) {
        FeeCollectionRepository(
            context.applicationContext,
            SecureSessionManager(context.applicationContext),
            database
        )
    }

    // Gate for protected screens. With dataPasswordEnabled true, tapping Settings sets
    // protectedScreen = SETTINGS and leaves currentScreen at HOME until the dialog succeeds. With
    // it false, the switch happens at once. The error from any earlier attempt is cleared so a new
    // dialog opens clean.
    fun requestScreen(target: AppScreen) {
        if (attendanceSettings.dataPasswordEnabled) {
            passwordError = null
            protectedScreen = target
        } else {
            currentScreen = target
        }
    }

    // The content lambda gets its own screen argument, which is the outgoing value during the 400
    // ms fade, so layout choices inside use screen rather than currentScreen.
    Crossfade(
        targetState = currentScreen,
        animationSpec = tween(400),
        label = "ScreenTransition"
    ) { screen ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
        ) {

            // 📱 Responsive content container
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .widthIn(
                        max = if (screen == AppScreen.ATTENDANCE_CAMERA || screen == AppScreen.FACE_ENROLLMENT) {
                            // Wider than any device, so the camera and enrollment previews are in
                            // effect unbounded and fill the screen.
                            10_000.dp   // Camera uses full width
                        } else {
                            900.dp      // All other screens stay centered
                        }
                    )
                    .fillMaxWidth()
                    .align(Alignment.Center)
            ) {

                when (screen) {

                    // Attendance marking switches directly and never asks for a password, while
                    // the other four actions go through requestScreen.
                    AppScreen.HOME -> HomeScreen(
                        uniqueStudentsToday = uniqueStudentsToday.value,
                        totalStudents = totalStudents.value,
                        uniqueStaffToday = uniqueStaffToday.value,
                        totalStaff = totalStaff.value,
                        pendingSyncCount = pendingSyncCount.value,
                        onRegisterUsers = { requestScreen(AppScreen.REGISTERED_STUDENTS) },
                        onAttendance = { currentScreen = AppScreen.ATTENDANCE_CAMERA },
                        onAttendanceHistory = { requestScreen(AppScreen.ATTENDANCE_HISTORY) },
                        onFeeCollection = { requestScreen(AppScreen.FEE_COLLECTION) },
                        onSettings = { requestScreen(AppScreen.SETTINGS) },
                        onLogout = onLogout
                    )

                    // Face enrollment and add-student switch directly without the gate; adding
                    // staff only shows a toast and stays here.
                    AppScreen.REGISTERED_STUDENTS ->
                        RegisteredStudentsScreen(
                            onBack = { currentScreen = AppScreen.HOME },
                            onEnrollFace = { student ->
                                selectedStudentForFaceEnrollment = student
                                currentScreen = AppScreen.FACE_ENROLLMENT
                            },
                            onAddStaff = {
                                Toast.makeText(context, "Staff registration screen is not connected yet", Toast.LENGTH_SHORT).show()
                            },
                            onAddStudent = { currentScreen = AppScreen.STUDENT_ENROLLMENT }
                        )

                    // Both exits return to the registered list.
                    AppScreen.STUDENT_ENROLLMENT -> StudentEnrollmentScreen(
                        onBack = { currentScreen = AppScreen.REGISTERED_STUDENTS },
                        onEnrollmentComplete = {
                            currentScreen = AppScreen.REGISTERED_STUDENTS
                        }
                    )

                    AppScreen.FACE_ENROLLMENT -> {
                        val student = selectedStudentForFaceEnrollment
                        // Assigning state during composition here triggers a recomposition that
                        // shows the registered list instead of an enrollment screen with no
                        // student.
                        if (student == null) {
                            currentScreen = AppScreen.REGISTERED_STUDENTS
                        } else {
                            // Both exits null the selection so a later visit cannot reuse a
                            // previous student.
                            FaceEnrollmentScreen(
                                studentId = student.studentId,
                                studentName = student.name,
                                onBack = {
                                    selectedStudentForFaceEnrollment = null
                                    currentScreen = AppScreen.REGISTERED_STUDENTS
                                },
                                onEnrollmentComplete = {
                                    selectedStudentForFaceEnrollment = null
                                    currentScreen = AppScreen.REGISTERED_STUDENTS
                                },
                                settingsManager = attendanceSettingsManager,
                                storageDataManager = storageDataManager
                            )
                        }
                    }

                    // Fee details from the camera go through requestScreen, so they can require
                    // the password even though the camera did not. nextScreenAfterDetails is set
                    // first so back returns to the camera.
                    AppScreen.ATTENDANCE_CAMERA ->
                        AttendanceCameraScreen(
                            onBack = { currentScreen = AppScreen.HOME },
                            onRecordPayment = { subscriptionCode ->
                                selectedSubscriptionCode = subscriptionCode
                                nextScreenAfterDetails = AppScreen.ATTENDANCE_CAMERA
                                requestScreen(AppScreen.STUDENT_FEE_DETAILS)
                            }
                        )

                    // Choosing a student stores the id and name, then opens per-user history,
                    // whose back returns here.
                    AppScreen.ATTENDANCE_HISTORY ->
                        AttendanceHistoryScreen(
                            dao = database.attendanceDao(),
                            repository = attendanceSyncRepository,
                            onBack = { currentScreen = AppScreen.HOME },
                            onOpenStudentHistory = { studentId, studentName ->
                                selectedAttendanceStudentId = studentId
                                selectedAttendanceStudentName = studentName
                                currentScreen = AppScreen.USER_ATTENDANCE_HISTORY
                            }
                        )

                    AppScreen.USER_ATTENDANCE_HISTORY ->
                        UserAttendanceHistoryScreen(
                            studentId = selectedAttendanceStudentId,
                            studentName = selectedAttendanceStudentName,
                            dao = database.attendanceDao(),
                            onBack = { currentScreen = AppScreen.ATTENDANCE_HISTORY }
                        )

                    // Details open directly from here with no second prompt, and return to
                    // FEE_COLLECTION afterward.
                    AppScreen.FEE_COLLECTION ->
                        FeeCollectionScreen(
                            repository = feeCollectionRepository,
                            onBack = { currentScreen = AppScreen.HOME },
                            onOpenStudentFeeDetails = { subscriptionCode ->
                                selectedSubscriptionCode = subscriptionCode
                                nextScreenAfterDetails = AppScreen.FEE_COLLECTION
                                currentScreen = AppScreen.STUDENT_FEE_DETAILS
                            }
                        )

                    // Back and record-payment both go to nextScreenAfterDetails; the toast shows
                    // whenever onRecordPayment is invoked.
                    AppScreen.STUDENT_FEE_DETAILS ->
                        StudentFeeDetailsScreen(
                            subscriptionId = selectedSubscriptionCode,
                            repository = feeCollectionRepository,
                            onBack = { currentScreen = nextScreenAfterDetails },
                            onRecordPayment = {
                                Toast.makeText(context, "Payment recorded successfully", Toast.LENGTH_SHORT).show()
                                currentScreen = nextScreenAfterDetails
                            }
                        )

                    AppScreen.SETTINGS ->
                        SettingsScreen(
                            database = database,
                            onBack = { currentScreen = AppScreen.HOME }
                        )
                }
            }

            // Copied to a local so the null check smart-casts, and onUnlock keeps the target that
            // was captured when the dialog was composed.
            val targetAfterPassword = protectedScreen
            if (targetAfterPassword != null) {
                AccountPasswordDialog(
                    title = when (targetAfterPassword) {
                        AppScreen.REGISTERED_STUDENTS -> "Registered Users"
                        AppScreen.ATTENDANCE_HISTORY -> "Attendance History"
                        AppScreen.FEE_COLLECTION -> "Fee Collection"
                        AppScreen.STUDENT_FEE_DETAILS -> "Student Fee Details"
                        AppScreen.SETTINGS -> "Settings"
                        else -> "this screen"
                    },
                    isLoading = isVerifyingPassword,
                    errorMessage = passwordError,
                    onDismiss = {
                        if (!isVerifyingPassword) {
                            // Closing is ignored while a verification is in flight, so a pending
                            // result cannot land after the dialog is gone.
                            protectedScreen = null
                            passwordError = null
                        }
                    },
                    onUnlock = { password ->
                        scope.launch {
                            // Set before the suspend call so the dialog shows loading and refuses
                            // dismissal until the result arrives.
                            isVerifyingPassword = true
                            passwordError = null
                            // verifyPassword returns a Result. Success switches to the captured
                            // target and closes the dialog. Failure shows the error's message, or
                            // "Incorrect password" when it has none, and keeps the dialog open for
                            // another try.
                            val result = authRepository.verifyPassword(password)
                            result.onSuccess {
                                currentScreen = targetAfterPassword
                                protectedScreen = null
                                passwordError = null
                            }.onFailure { error ->
                                passwordError = error.message ?: "Incorrect password"
                            }
                            // Reset after either outcome so the user can retry or dismiss.
                            isVerifyingPassword = false
                        }
                    }
                )
            }
        }
    }
}
