/*
 * Runs a full-screen attendance camera. On entry it keeps the screen on, watches the saved
 * detection delay, preloads the pending-fee cache when fee alerts are enabled, and asks for camera
 * permission. Once permission is granted, CameraX binds a front-camera preview and an image
 * analyzer. The analyzer throttles frames, turns each accepted frame into an upright, mirrored
 * bitmap, and launches processAttendanceFrame on a main-thread scope. It hands processAttendanceFrame the
 * MutableState holders and plain maps that the screen shares with it, so results flow back through
 * those states into the face overlay, the result card and the two dialogs. Disposal clears the
 * screen-on flag, shuts down the voice announcer and the analyzer executor, and cancels the
 * recognition scope.
 */
package com.garvalin.chatbfaceattendance.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.voice.AttendanceVoiceAnnouncer
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.repository.FeeCollectionRepository
import com.garvalin.chatbfaceattendance.data.repository.StudentFeeStatus
import com.garvalin.chatbfaceattendance.face.AttendanceRecognitionProcessor
import com.garvalin.chatbfaceattendance.face.RecognizedFaceResult
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBDarkGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBLightGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey
import java.time.YearMonth
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * File-local colours: red marks unknown faces and UNKNOWN or ERROR text, and orange marks
 * ALREADY_RECORDED text and the fee warning icon.
 */
private val ChatBRed = Color(0xFFC62828)
internal val ChatBOrange = Color(0xFFEF6C00)

/**
 * onBack is wired to the header arrow. onRecordPayment receives the trimmed subscription code from
 * the fee-pending dialog, and only when that code is not blank.
 */
@Composable
fun AttendanceCameraScreen(
    onBack: () -> Unit,
    onRecordPayment: (String) -> Unit
) {
    val context = LocalContext.current

    // Keyed on Unit, so this runs once when the screen enters composition, and its disposal undoes
    // the keep-screen-on flag and the bar styling. If the context is not an Activity, window is
    // null and neither step does anything.
    DisposableEffect(Unit) {
        val activity = context as? Activity
        val window = activity?.window

        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            val insetsController = WindowInsetsControllerCompat(
                window,
                window.decorView
            )

            // False gives light status-bar icons to suit the black header. True gives dark
            // navigation-bar icons over the light result card at the bottom.
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = true
        }

        WindowStatusBarRestorer(window)
    }

    val attendanceVoiceAnnouncer = remember {
        AttendanceVoiceAnnouncer(context.applicationContext)
    }

    val attendanceSettingsManager = remember {
        AttendanceSettingsManager(context.applicationContext)
    }

    // An AtomicInteger rather than Compose state, so code off the main thread can read the latest
    // delay without recomposition. The settings flow clamps saved values to 0..10.
    val detectionDelaySeconds = remember {
        AtomicInteger(0)
    }

    // collect never completes while the screen is composed, so every later settings change updates
    // the delay value.
    LaunchedEffect(attendanceSettingsManager) {
        attendanceSettingsManager.settings.collect(DetectionDelayCollector(detectionDelaySeconds))
    }

    /*
      Attendance open aagunbodhu, app pending fees-um local cache-la load pannum.
      Idhu fail aana attendance stop aagathu.
    */
    val attendanceDatabase = remember {
        // This one database instance is shared by the fee repository, the recognition processor
        // and processAttendanceFrame.
        DatabaseProvider.getDatabase(context)
    }

    val attendanceFeeRepository = remember {
        FeeCollectionRepository(
            context = context.applicationContext,
            sessionManager = SecureSessionManager(context.applicationContext),
            database = attendanceDatabase
        )
    }

    // The settings are read once through first(), so turning fee alerts on after the screen opens
    // does not refresh the cache until the screen is entered again.
    LaunchedEffect(Unit) {
        try {
            val savedAttendanceSettings = attendanceSettingsManager.settings.first()

            if (!savedAttendanceSettings.feeAlertEnabled) {
                return@LaunchedEffect
            }

            // YearMonth.toString gives the ISO year-month form (YYYY-MM), which is used as the
            // cache key for the current month.
            val feeMonthTag = YearMonth.now().toString()

            val feeCacheResult = attendanceFeeRepository.refreshPendingFeeCache(
                month = feeMonthTag
            )

            if (feeCacheResult.isSuccess) {
                // A null success value is counted as 0; the count is used only in the log message.
                val pendingCount = feeCacheResult.getOrNull() ?: 0

                Log.d(
                    "AttendanceFee",
                    "Pending fee cache loaded. month=$feeMonthTag, rows=$pendingCount"
                )
            } else {
                Log.w(
                    "AttendanceFee",
                    "Pending fee cache could not be loaded. Attendance will continue normally.",
                    feeCacheResult.exceptionOrNull()
                )
            }
        } catch (fetchException: Exception) {
            Log.w(
                "AttendanceFee",
                "Fee cache preload failed. Attendance will continue normally.",
                fetchException
            )
        }
    }

    // A separate disposal effect releases the announcer whenever the screen leaves composition.
    DisposableEffect(Unit) {
        VoiceAnnouncerDisposable(attendanceVoiceAnnouncer)
    }

    // Seeded from the current grant state. Because it is remembered, it only changes through the
    // permission launcher callback.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
    }

    // Asks once on entry. The callback updates hasCameraPermission, which re-keys the camera
    // effect below so binding happens as soon as access is granted.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current

    val faceRecognitionProcessor = remember {
        AttendanceRecognitionProcessor(
            context = context,
            database = attendanceDatabase
        )
    }

    // Created once and returned by the AndroidView factory, so the same surface provider serves
    // the camera across recompositions. FILL_CENTER scales the feed to cover the box and crops any
    // overflow.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    // A single thread, so analyzer callbacks run one at a time, in order.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }

    // SupervisorJob keeps one failed recognition launch from cancelling the scope for later
    // frames. Main.immediate means state writes from recognition happen on the main thread.
    val recognitionScope = remember {
        CoroutineScope(
            SupervisorJob() + Dispatchers.Main.immediate
        )
    }

    // Set to true while one frame is handed off to recognition; the analyzer drops every frame
    // while it is set.
    val isProcessingFrame = remember { AtomicBoolean(false) }

    // The raw MutableState holders are kept next to the delegated vars because processAttendanceFrame
    // receives the holders and writes through them, while the UI reads the values.
    val statusTextState = remember {
        mutableStateOf("Position your face in front of the camera")
    }
    var statusText by statusTextState

    val studentIdState = remember { mutableStateOf<String?>(null) }
    var studentId by studentIdState
    val userTypeState = remember { mutableStateOf<String?>(null) }
    var userType by userTypeState
    val studentNameState = remember { mutableStateOf<String?>(null) }
    var studentName by studentNameState
    val similarityState = remember { mutableStateOf<Float?>(null) }
    var similarity by similarityState
    val resultTypeState = remember { mutableStateOf(AttendanceResultType.SCANNING) }
    var resultType by resultTypeState

    val isProcessingState = remember { mutableStateOf(false) }
    var isProcessing by isProcessingState

    // Time in milliseconds of the last frame that passed both gates, used for the 300 ms throttle.
    var lastProcessedAt by remember { mutableStateOf(0L) }

    val detectedFacesState = remember {
        mutableStateOf<List<RecognizedFaceResult>>(emptyList())
    }
    var detectedFaces by detectedFacesState

    // Plain maps and sets, not Compose state. They are passed into processAttendanceFrame, which is
    // launched on the main-thread scope, and redrawing never depends on them.
    val personRecognitionCount = remember {
        mutableMapOf<String, Int>()
    }

    val personRecognitionStartedAt = remember {
        mutableMapOf<String, Long>()
    }

    /*
      Same recognized person last seen frame vaikura map.
    */
    val lastSeenRecognizedFaces = remember {
        mutableMapOf<String, RecognizedFaceResult>()
    }

    val confirmedPersonIds = remember {
        mutableSetOf<String>()
    }

    val consecutiveUnknownFrames = remember { mutableIntStateOf(0) }

    val lastAttendanceActionAt = remember { mutableStateOf(0L) }

    val showStorageFullDialogState = remember { mutableStateOf(false) }
    var showStorageFullDialog by showStorageFullDialogState

    /*
      Fee pending popup content.
      Idhu set aana name, memberCode (Student ID) and dueAmount kaata popup structured-a varum.
    */
    val feePendingAlertState = remember { mutableStateOf<StudentFeeStatus?>(null) }
    var feePendingAlert by feePendingAlertState

    // Size of the last analysed bitmap. MultiFaceOverlay combines it with previewSize to map face
    // boxes onto the preview.
    val lastAnalyzedImageWidthState = remember { mutableIntStateOf(0) }
    var lastAnalyzedImageWidth by lastAnalyzedImageWidthState
    val lastAnalyzedImageHeightState = remember { mutableIntStateOf(0) }
    var lastAnalyzedImageHeight by lastAnalyzedImageHeightState
    var previewSize by remember { mutableStateOf(IntSize.Zero) }

    // Keyed on lifecycleOwner and permission, so a later grant re-runs this effect and binds the
    // camera. While permission is missing, it only sets the status text and binds nothing.
    LaunchedEffect(lifecycleOwner, hasCameraPermission) {
        if (!hasCameraPermission) {
            statusText = "Camera permission required"
            return@LaunchedEffect
        }

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        val cameraProvider = cameraProviderFuture.get()

        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)

        // KEEP_ONLY_LATEST lets CameraX replace a waiting frame with a newer one. Every path below
        // must close the ImageProxy, or no further frames are delivered.
        val imageAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
            val now = System.currentTimeMillis()

            // The throttle works like this: if a frame at 1000 ms is processed, one at 1200 ms is
            // dropped (200 < 300) and one at 1310 ms is accepted.
            if (now - lastProcessedAt < 300) {
                imageProxy.close()
                return@setAnalyzer
            }

            // compareAndSet lets only one frame in flight at a time. A frame that arrives while
            // the flag is true is closed and skipped.
            if (!isProcessingFrame.compareAndSet(false, true)) {
                imageProxy.close()
                return@setAnalyzer
            }

            // Updated only after both gates pass, so dropped frames do not push back the next
            // allowed time.
            lastProcessedAt = now

            try {
                // The bitmap is built before close because toBitmap reads the proxy's buffers.
                // Closing straight after frees the pipeline for the next frame while recognition
                // runs.
                val bitmap = createCorrectlyOrientedBitmap(imageProxy)
                imageProxy.close()

                // A failed conversion clears the gate at once, so the next frame can be tried.
                if (bitmap == null) {
                    isProcessingFrame.set(false)
                    return@setAnalyzer
                }

                // The gate stays set after this launch; isProcessingFrame goes to processAttendanceFrame
                // with the fixed tuning values, a 2,500 ms hold and 3 consecutive frames.
                recognitionScope.launch {
                    processAttendanceFrame(
                        bitmap = bitmap,
                        processor = faceRecognitionProcessor,
                        recognitionCounts = personRecognitionCount,
                        actionMessageHoldMillis = 2_500L,
                        recognitionStartedAt = personRecognitionStartedAt,
                        detectionDelaySeconds = detectionDelaySeconds,
                        requiredUnknownFrames = 3,
                        isProcessingFrame = isProcessingFrame,
                        isProcessing = isProcessingState,
                        analysisImageWidth = lastAnalyzedImageWidthState,
                        analysisImageHeight = lastAnalyzedImageHeightState,
                        attendanceConfirmed = confirmedPersonIds,
                        lastRecognizedFaces = lastSeenRecognizedFaces,
                        recognitionScope = recognitionScope,
                        settingsManager = attendanceSettingsManager,
                        voiceAnnouncer = attendanceVoiceAnnouncer,
                        database = attendanceDatabase,
                        feeCollectionRepository = attendanceFeeRepository,
                        lastAttendanceActionAt = lastAttendanceActionAt,
                        resultName = studentNameState,
                        resultId = studentIdState,
                        resultUserType = userTypeState,
                        similarity = similarityState,
                        pendingFeeAlert = feePendingAlertState,
                        resultType = resultTypeState,
                        statusText = statusTextState,
                        showStorageFullDialog = showStorageFullDialogState,
                        detectedFaces = detectedFacesState,
                        unknownFaceFrames = consecutiveUnknownFrames,
                    )
                }
            } catch (analysisException: Exception) {
                // Reached if conversion or launch throws. It closes the proxy and clears the gate
                // so analysis does not stall.
                Log.e("AttendanceCamera", "Frame processing failed", analysisException)
                imageProxy.close()
                isProcessingFrame.set(false)
            }
        }

        // The front camera matches the horizontal mirror applied in createCorrectlyOrientedBitmap.
        val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

        try {
            // unbindAll comes first so a re-run of this effect does not leave earlier use cases
            // bound to the lifecycle.
            cameraProvider.unbindAll()

            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview,
                imageAnalysis
            )
        } catch (bindException: Exception) {
            Log.e("AttendanceCamera", "Camera binding failed", bindException)
            statusText = "Could not open camera"
        }
    }

    // On dispose, the executor stops taking analyzer work and cancelling the scope stops any
    // processAttendanceFrame still running.
    DisposableEffect(Unit) {
        CameraResourcesDisposable(cameraExecutor, recognitionScope)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .background(ChatBBackground)
        ) {
            AttendanceCameraHeader(onBack = onBack)

            // onSizeChanged records the pixel size of the preview area, which is the target space
            // for the overlay scaling.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onSizeChanged { size ->
                        previewSize = size
                    }
            ) {
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier.fillMaxSize()
                )

                // Drawn after the AndroidView, so the boxes sit above the camera feed.
                MultiFaceOverlay(
                    faces = detectedFaces,
                    imageWidth = lastAnalyzedImageWidth,
                    imageHeight = lastAnalyzedImageHeight,
                    previewSize = previewSize,
                    modifier = Modifier.fillMaxSize()
                )

                // isProcessing is only written through the holder passed to processAttendanceFrame, so the
                // spinner follows recognition state.
                if (isProcessing) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(32.dp)
                            .align(Alignment.Center),
                        color = ChatBGreen,
                        strokeWidth = 3.dp
                    )
                }
            }

            AttendanceResultCard(
                statusText = statusText,
                studentName = studentName,
                studentId = studentId,
                userType = userType,
                similarity = similarity,
                resultType = resultType
            )
        }
    }

    // The flag is set only through the holder given to processAttendanceFrame. Both tapping outside and OK
    // clear it.
    if (showStorageFullDialog) {
        AlertDialog(
            onDismissRequest = {
                showStorageFullDialog = false
            },
            title = ComposableSingletonsAttendanceCameraScreen.storageFullTitle,
            text = ComposableSingletonsAttendanceCameraScreen.storageFullMessage,
            confirmButton = {
                Button(
                    onClick = {
                        showStorageFullDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ChatBGreen
                    ),
                    content = ComposableSingletonsAttendanceCameraScreen.storageFullOkLabel
                )
            },
            shape = RoundedCornerShape(20.dp)
        )
    }

    // Copied into a local val so the nullable delegated property can be smart-cast inside the
    // dialog lambdas.
    val statusToShow = feePendingAlert

    if (statusToShow != null) {
        val subscriptionCode = statusToShow.subscriptionCode

        AlertDialog(
            onDismissRequest = {
                feePendingAlert = null
            },
            title = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Fee Payment Pending",
                        color = ChatBTextDark,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center
                    )

                    Spacer(modifier = Modifier.height(6.dp))

                    // A blank student name falls back to a generic label.
                    Text(
                        text = statusToShow.studentName.ifBlank { "Student" },
                        color = ChatBTextDark,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )

                    // The ID line and its spacer are left out when memberCode is blank.
                    if (statusToShow.memberCode.isNotBlank()) {
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = "Student ID  •  ${statusToShow.memberCode}",
                            color = ChatBTextGrey,
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                ) {
                    HorizontalDivider(
                        modifier = Modifier.padding(bottom = 10.dp),
                        thickness = 1.dp,
                        color = Color(0xFFEEF1EF)
                    )

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                color = ChatBLightGreen,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        contentAlignment = androidx.compose.ui.Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "Balance Due",
                                color = ChatBTextGrey,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            // Whole amounts drop the decimals, so 1500.0 shows as ₹1500, while
                            // 1500.5 shows as ₹1500.50 with two places.
                            Text(
                                text = "₹" + if (statusToShow.dueAmount.rem(1.0) == 0.0) {
                                    statusToShow.dueAmount.toLong().toString()
                                } else {
                                    String.format("%.2f", statusToShow.dueAmount)
                                },
                                color = ChatBGreen,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleLarge
                            )
                        }
                    }
                }
            },
            confirmButton = {
                val canOpenFeeCollection = subscriptionCode.isNotBlank()

                Button(
                    onClick = {
                        val safeSubscriptionCode = subscriptionCode.trim()

                        if (safeSubscriptionCode.isNotBlank()) {
                            // The alert is cleared before the callback runs, so the dialog leaves
                            // composition as the payment screen opens.
                            feePendingAlert = null
                            onRecordPayment(safeSubscriptionCode)
                        }
                    },
                    modifier = Modifier.height(44.dp),
                    enabled = canOpenFeeCollection,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ChatBDarkGreen
                    ),
                    content = ComposableSingletonsAttendanceCameraScreen.recordPaymentLabel
                )
            },
            dismissButton = {
                // Not Now, like dismissing the dialog, only clears the alert; no payment is
                // recorded.
                TextButton(
                    onClick = {
                        feePendingAlert = null
                    },
                    content = ComposableSingletonsAttendanceCameraScreen.notNowLabel
                )
            },
            icon = ComposableSingletonsAttendanceCameraScreen.feeAlertIcon,
            shape = RoundedCornerShape(20.dp),
            containerColor = Color.White
        )
    }
}

/**
 * A fixed 52 dp black bar with the back button on the left and a centred title.
 */
@Composable
private fun AttendanceCameraHeader(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(Color.Black)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(44.dp),
            content = ComposableSingletonsAttendanceCameraScreen.backArrowIcon
        )

        Text(
            text = "Attendance camera",
            modifier = Modifier.weight(1f),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        // Matches the 44 dp IconButton, so the weighted title stays centred across the full bar
        // width.
        Spacer(modifier = Modifier.size(44.dp))
    }
}

/**
 * Picks card colours from the result type, shows the name and ID lines only when a name is known,
 * and adds a match percentage when both similarity and name are present.
 */
@Composable
private fun AttendanceResultCard(
    statusText: String,
    studentName: String?,
    studentId: String?,
    userType: String?,
    similarity: Float?,
    resultType: AttendanceResultType
) {
    // Both when blocks are expressions over the enum, so adding an AttendanceResultType value
    // without a branch here fails to compile.
    val cardBackgroundColor = when (resultType) {
        AttendanceResultType.SCANNING -> ChatBBackground
        AttendanceResultType.RECOGNIZED -> ChatBLightGreen
        AttendanceResultType.CHECKED_IN -> ChatBLightGreen
        AttendanceResultType.CHECKED_OUT -> ChatBLightGreen
        AttendanceResultType.ALREADY_RECORDED -> Color(0xFFFFF9C4)
        AttendanceResultType.COMPLETED -> ChatBLightGreen
        AttendanceResultType.UNKNOWN -> Color(0xFFFFEBEE)
        AttendanceResultType.ERROR -> Color(0xFFFFEBEE)
    }

    val cardTextColor = when (resultType) {
        AttendanceResultType.SCANNING -> ChatBTextGrey
        AttendanceResultType.RECOGNIZED -> ChatBGreen
        AttendanceResultType.CHECKED_IN -> ChatBGreen
        AttendanceResultType.CHECKED_OUT -> ChatBGreen
        AttendanceResultType.ALREADY_RECORDED -> ChatBOrange
        AttendanceResultType.COMPLETED -> ChatBGreen
        AttendanceResultType.UNKNOWN -> ChatBRed
        AttendanceResultType.ERROR -> ChatBRed
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        colors = CardDefaults.cardColors(
            containerColor = cardBackgroundColor
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 4.dp
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .navigationBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (studentName != null) {
                Text(
                    text = studentName,
                    color = ChatBTextDark,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                if (studentId != null) {
                    // A userType of "staff" in any letter case shows "Staff ID"; null or any other
                    // value shows "Student ID".
                    Text(
                        text = "${if (userType.equals("STAFF", ignoreCase = true)) "Staff ID" else "Student ID"}: $studentId",
                        color = ChatBTextGrey,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Spacer(modifier = Modifier.height(4.dp))
            }

            if (statusText.isNotBlank()) {
                Text(
                    text = statusText,
                    color = cardTextColor,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )

                // This spacer is added only when the match line will follow the status text.
                if (similarity != null && studentName != null) {
                    Spacer(modifier = Modifier.height(3.dp))
                }
            }

            if (similarity != null && studentName != null) {
                Text(
                    text = "Match ${(similarity * 100).toInt()}%",
                    color = ChatBTextGrey.copy(alpha = 0.80f),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
private fun MultiFaceOverlay(
    faces: List<RecognizedFaceResult>,
    imageWidth: Int,
    imageHeight: Int,
    previewSize: IntSize,
    modifier: Modifier = Modifier
) {
    // Draws nothing until both the analysed image size and the preview size are known, which also
    // avoids dividing by zero below.
    if (imageWidth <= 0 || imageHeight <= 0 || previewSize.width <= 0 || previewSize.height <= 0) return

    Canvas(modifier = modifier) {
        // The preview is FILL_CENTER: the bitmap is scaled by the larger ratio on both axes and
        // the overflow is cropped evenly. For example, a 480x640 bitmap in a 1080x1440 preview
        // gives 2.25 on both axes, so a face at x=100 is drawn at 225.
        val scaleX = max(previewSize.width.toFloat() / imageWidth.toFloat(), previewSize.height.toFloat() / imageHeight.toFloat())
        val scaleY = scaleX
        val offsetX = (previewSize.width - imageWidth * scaleX) / 2f
        val offsetY = (previewSize.height - imageHeight * scaleY) / 2f

        faces.forEach { face ->
            val left = face.x * scaleX + offsetX
            val top = face.y * scaleY + offsetY
            val width = face.width * scaleX
            val height = face.height * scaleY

            // Every face gets a box, green when recognized and red otherwise.
            drawRoundRect(
                color = if (face.recognized) ChatBGreen else ChatBRed,
                topLeft = Offset(left, top),
                size = Size(width, height),
                cornerRadius = CornerRadius(12.dp.toPx()),
                style = Stroke(width = 2.dp.toPx())
            )

            if (face.recognized) {
                // Only recognized faces get a name label; a recognized face with a null name is
                // labelled "Unknown".
                val nameText = face.studentName ?: "Unknown"

                // This paint is used only to measure the text. Drawing uses a separate paint with
                // the same size and typeface, so the measured bounds match what is drawn.
                val textPaint = Paint().apply {
                    color = android.graphics.Color.parseColor("#00A651")
                    textSize = 14.sp.toPx()
                    typeface = Typeface.create(
                        Typeface.DEFAULT,
                        Typeface.BOLD
                    )
                }

                val textBounds = Rect()
                textPaint.getTextBounds(
                    nameText,
                    0,
                    nameText.length,
                    textBounds
                )

                val labelPadding = 4.dp.toPx()
                // With a text height of 30 px and a padding of 10 px, the label box runs from 50
                // px above the face top down to the top edge, and is as wide as the text plus 20
                // px.
                val backgroundTop = top - textBounds.height()

                // Name label background sits directly above the face box
                drawContext.canvas.nativeCanvas.drawRect(
                    left,
                    backgroundTop - (labelPadding * 2f),
                    left + textBounds.width() + (labelPadding * 2f),
                    top,
                    Paint().apply {
                        color = android.graphics.Color.parseColor("#00A651")
                    }
                )

                // The text baseline sits one padding above the face top, inside the green label
                // box.
                drawContext.canvas.nativeCanvas.drawText(
                    nameText,
                    left + labelPadding,
                    top - labelPadding,
                    Paint().apply {
                        color = android.graphics.Color.WHITE
                        textSize = 14.sp.toPx()
                        typeface = Typeface.create(
                            Typeface.DEFAULT,
                            Typeface.BOLD
                        )
                    }
                )
            }
        }
    }
}

/**
 * Converts an analysis frame into an upright, mirrored software bitmap whose coordinates match the
 * face boxes. Any failure is logged and returns null, so the caller only has to handle null.
 */
private fun createCorrectlyOrientedBitmap(
    imageProxy: ImageProxy
): Bitmap? {
    return try {
        val originalBitmap = imageProxy.toBitmap()

        // Hardware bitmaps do not allow pixel access, so they are copied into an immutable
        // ARGB_8888 bitmap first.
        val softwareBitmap = if (originalBitmap.config == Bitmap.Config.HARDWARE) {
            originalBitmap.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            originalBitmap
        }

        // Rotate to the sensor orientation and mirror for the front camera
        val rotationMatrix = Matrix().apply {
            postRotate(imageProxy.imageInfo.rotationDegrees.toFloat())
            postScale(-1f, 1f)
        }

        Bitmap.createBitmap(
            softwareBitmap,
            0,
            0,
            softwareBitmap.width,
            softwareBitmap.height,
            rotationMatrix,
            true
        )
    } catch (bitmapException: Exception) {
        Log.e("AttendanceCamera", "Bitmap conversion failed", bitmapException)
        null
    }
}

/**
 * Treats two face boxes as the same face when their intersection over union is above 0.4. Two
 * 100x100 boxes 20 px apart in x give 8000 / 12000 ≈ 0.67, which counts as overlapping; 50 px
 * apart gives 5000 / 15000 ≈ 0.33, which does not.
 */
internal fun facesOverlap(
    faceA: RecognizedFaceResult,
    faceB: RecognizedFaceResult
): Boolean {
    val intersectionLeft = max(faceA.x, faceB.x)
    val intersectionTop = max(faceA.y, faceB.y)
    val intersectionRight = min(faceA.x + faceA.width, faceB.x + faceB.width)
    val intersectionBottom = min(faceA.y + faceA.height, faceB.y + faceB.height)

    // Boxes that only touch at an edge or do not meet return false here. Past this check the
    // intersection is positive, so the union below can never be zero.
    if (
        intersectionRight <= intersectionLeft ||
        intersectionBottom <= intersectionTop
    ) {
        return false
    }

    val intersectionArea =
        (intersectionRight - intersectionLeft) *
                (intersectionBottom - intersectionTop)

    val areaA = faceA.width * faceA.height
    val areaB = faceB.width * faceB.height

    val unionArea = areaA + areaB - intersectionArea

    // Intersection over union
    val overlapRatio = intersectionArea / unionArea

    return overlapRatio > 0.4f
}
