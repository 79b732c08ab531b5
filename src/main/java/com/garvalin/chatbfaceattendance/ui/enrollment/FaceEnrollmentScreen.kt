/*
 * Runs a three-step face enrollment. A Compose screen shows a front-camera preview and runs ML Kit
 * face detection on each analysis frame. It grades the single detected face against the pose
 * currently required, using the order the step labels give: front, slight left, slight right. The
 * grade comes back as a FaceQualityResult that turns the capture button on or off. Pressing the
 * button hands the ImageCapture and the screen's state holders to checkStorageAndCapture
 * inside a coroutine. Captured JPEGs go under filesDir/faces/<sanitized id>. A background thread
 * downscales them, bakes in the EXIF orientation and recompresses them before the path is reported
 * on the main thread. A cleanup routine deletes any .jpg in that folder that is not in a keep set.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettingsManager
import com.garvalin.chatbfaceattendance.core.storage.StorageDataManager
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground as chatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBDarkGreen as chatBDarkGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen as chatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark as chatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey as chatBTextGrey
import com.garvalin.chatbfaceattendance.ui.enrollment.ComposableSingletonsFaceEnrollmentScreen as Singletons
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

/**
 * Owns all enrollment state for one student. FaceCameraPreview reports quality and its
 * ImageCapture up into this state. The capture button gives checkStorageAndCapture the holder of
 * each piece of state, so that function can advance the pose, record captures, toggle the spinner,
 * open the storage-full dialog and, through onEnrollmentComplete, the success dialog. Every value
 * sits in a remember slot, so it survives recomposition but starts over if the screen leaves
 * composition.
 */
@Composable
fun FaceEnrollmentScreen(
    studentId: String,
    studentName: String,
    onBack: () -> Unit,
    onEnrollmentComplete: () -> Unit,
    settingsManager: AttendanceSettingsManager,
    storageDataManager: StorageDataManager
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Looked up again on every recomposition rather than remembered; the DAO is only passed
    // through to checkStorageAndCapture.
    val studentDao = DatabaseProvider.getDatabase(context).studentDao()

    // Like studentDao, this DAO is only handed on to checkStorageAndCapture and is never used directly
    // on this screen.
    val faceEmbeddingDao = DatabaseProvider.getDatabase(context).faceEmbeddingDao()

    // Seeded from the current permission state, so a camera that is already granted skips the
    // request below. The launcher result overwrites the value later.
    var cameraPermissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    // Starts at FRONT. Only checkStorageAndCapture moves it on, through this holder, and
    // FaceCameraPreview reads the new value to grade frames.
    val currentPoseState = remember {
        mutableStateOf(EnrollmentPose.FRONT)
    }
    var currentPose by currentPoseState

    // Set to true just before the coroutine starts and cleared through isCapturingState. While
    // it is true the button stays disabled, so a second tap cannot start another capture during
    // the first.
    val isCapturingState = remember {
        mutableStateOf(false)
    }
    var isCapturing by isCapturingState

    // Only the poses are read here, to colour the progress bars. The whole list goes to
    // checkStorageAndCapture, which replaces it through capturesState.
    val capturesState = remember {
        mutableStateOf<List<EnrollmentCapture>>(emptyList())
    }
    val captures by capturesState

    // Starts out invalid, so the capture button stays disabled until the first analysed frame
    // reports a passing face.
    val faceQualityState = remember {
        mutableStateOf(
            FaceQualityResult(
                valid = false,
                message = "Position your face in the camera"
            )
        )
    }
    var faceQuality by faceQualityState

    // Stays null until the camera-provider listener in FaceCameraPreview builds the use case. A
    // tap that happens before then returns early.
    var imageCapture by remember {
        mutableStateOf<ImageCapture?>(null)
    }
    // Flips to true in the same callback that sets imageCapture. It is part of the button's
    // enabled condition.
    var cameraReady by remember { mutableStateOf(false) }

    var showSuccessDialog by remember {
        mutableStateOf(false)
    }

    // Set by checkStorageAndCapture when the local storage limit is reached.
    val showStorageFullDialogState = remember {
        mutableStateOf(false)
    }
    var showStorageFullDialog by showStorageFullDialogState

    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted -> cameraPermissionGranted = isGranted }
    )

    // LaunchedEffect(Unit) runs once each time the screen enters composition, so the system prompt
    // appears on its own only once. Any later request comes from the button in the no-permission
    // branch.
    LaunchedEffect(Unit) {
        if (!cameraPermissionGranted) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(chatBBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BackHeader(
            title = "Register Face",
            onBack = onBack
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 16.dp,
                    top = 8.dp,
                    end = 16.dp,
                    bottom = 10.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = studentName,
                color = chatBTextDark,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(modifier = Modifier.height(2.dp))

            Text(
                text = "User ID: $studentId",
                color = chatBTextGrey,
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(modifier = Modifier.height(10.dp))

            EnrollmentProgress(
                currentPose = currentPose,
                capturedPoses = captures.map { it.pose }
            )

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = instructionForPose(currentPose),
                modifier = Modifier.fillMaxWidth(),
                color = chatBTextDark,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Without permission the camera area is replaced by a request button. FaceCameraPreview is
        // never composed in that case, so CameraX is never bound and no frames are analysed.
        if (!cameraPermissionGranted) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Button(
                    onClick = {
                        cameraPermissionLauncher.launch(
                            Manifest.permission.CAMERA
                        )
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = chatBGreen
                    ),
                    content = Singletons.allowCameraLabel
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.Black),
                contentAlignment = Alignment.TopStart
            ) {
                // The pose is passed in again on every recomposition. FaceCameraPreview reads it
                // through rememberUpdatedState, so the running analyzer picks up a pose change
                // without rebinding the camera.
                FaceCameraPreview(
                    requiredPose = currentPose,
                    onQualityChanged = { quality ->
                        faceQuality = quality
                    },
                    onImageCaptureReady = { capture ->
                        imageCapture = capture
                        cameraReady = true
                    }
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(
                        start = 16.dp,
                        top = 8.dp,
                        end = 16.dp,
                        bottom = 10.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The text shows the latest analysis message. It turns green only when that frame
                // passed validateEnrollmentFace for the current pose.
                Text(
                    text = faceQuality.message,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (faceQuality.valid) {
                        chatBGreen
                    } else {
                        chatBTextGrey
                    },
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )

                Spacer(modifier = Modifier.height(6.dp))

                Button(
                    onClick = {
                        val capture = imageCapture ?: return@Button

                        if (!faceQuality.valid) {
                            // Checks validity again at tap time, so a capture never starts from a
                            // frame that failed the checks, even if the enabled state has not
                            // recomposed yet.
                            return@Button
                        }

                        isCapturing = true

                        scope.launch {
                            // The holders are passed, not their values, so checkStorageAndCapture
                            // reads the pose again when the photo arrives and its changes reach
                            // this screen directly.
                            checkStorageAndCapture(
                                settingsManager = settingsManager,
                                context = context,
                                capture = capture,
                                studentId = studentId,
                                storageDataManager = storageDataManager,
                                isCapturing = isCapturingState,
                                showStorageFullDialog = showStorageFullDialogState,
                                currentPose = currentPoseState,
                                coroutineScope = scope,
                                captures = capturesState,
                                qualityResult = faceQualityState,
                                onEnrollmentComplete = {
                                    showSuccessDialog = true
                                    onEnrollmentComplete()
                                },
                                studentDao = studentDao,
                                studentName = studentName,
                                faceEmbeddingDao = faceEmbeddingDao
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = faceQuality.valid && !isCapturing && cameraReady,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = chatBGreen,
                        disabledContainerColor = Color(0xFFB7CFC2)
                    )
                ) {
                    // Replaces the pose label with a spinner for as long as isCapturing is true.
                    if (isCapturing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )

                        Spacer(modifier = Modifier.size(10.dp))

                        Text(text = "Capturing...")
                    } else {
                        Text(
                            text = when (currentPose) {
                                EnrollmentPose.FRONT -> "Capture Front"
                                EnrollmentPose.LEFT -> "Capture Left"
                                EnrollmentPose.RIGHT -> "Capture Right"
                            },
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }

    // Both dismiss paths only clear the flag. onEnrollmentComplete is not called here; it is
    // handed to checkStorageAndCapture, which opens this dialog with it.
    if (showSuccessDialog) {
        AlertDialog(
            onDismissRequest = {
                showSuccessDialog = false
            },
            confirmButton = {
                Button(
                    onClick = {
                        showSuccessDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = chatBGreen
                    ),
                    content = Singletons.okLabel
                )
            },
            title = {
                Text(
                    text = "Face Registered",
                    color = chatBTextDark,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    text = "Face registration completed for $studentName.",
                    color = chatBTextGrey
                )
            },
            shape = RoundedCornerShape(20.dp)
        )
    }

    // Both tapping outside and OK only clear the flag; nothing was captured or saved.
    if (showStorageFullDialog) {
        AlertDialog(
            onDismissRequest = {
                showStorageFullDialog = false
            },
            confirmButton = {
                Button(
                    onClick = {
                        showStorageFullDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = chatBGreen
                    ),
                    content = Singletons.okLabel
                )
            },
            title = Singletons.storageFullTitle,
            text = Singletons.storageFullText,
            shape = RoundedCornerShape(20.dp)
        )
    }
}

/**
 * Binds preview, analysis and capture use cases to the front camera. It feeds every analysis frame
 * to ML Kit and passes the resulting FaceQualityResult up through onQualityChanged. The
 * ImageCapture is handed to onImageCaptureReady once, as soon as the camera provider is available.
 * Face bounds and raw frame size are held here for FaceOverlay. The detector and the analysis
 * executor are released when this composable leaves composition.
 */
@Composable
fun FaceCameraPreview(
    requiredPose: EnrollmentPose,
    onQualityChanged: (FaceQualityResult) -> Unit,
    onImageCaptureReady: (ImageCapture) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The camera listener and analyzer lambdas are created only once, in the AndroidView factory.
    // Reading through these updated-state holders lets them see the latest pose and callbacks
    // instead of the values from the first composition.
    val currentPose by rememberUpdatedState(requiredPose)
    val qualityCallback by rememberUpdatedState(onQualityChanged)
    val imageCaptureCallback by rememberUpdatedState(onImageCaptureReady)

    // Written from the ML Kit success and failure listeners and read by FaceOverlay. It is null
    // whenever there is not exactly one face.
    var faceBounds by remember {
        mutableStateOf<Rect?>(null)
    }

    // Raw analysis buffer size, before rotation. While this is zero FaceOverlay draws nothing.
    var sourceWidth by remember {
        mutableIntStateOf(0)
    }

    var sourceHeight by remember {
        mutableIntStateOf(0)
    }

    // A single thread means frames are analysed one at a time. It is shut down in onDispose below.
    val analyzerExecutor = remember {
        Executors.newSingleThreadExecutor()
    }

    // setMinFaceSize(0.15f) sets the smallest head width to detect as a share of image width.
    // Faces between 0.15 and 0.18 of the width are still detected, but validateEnrollmentFace
    // answers them with "Move closer to the camera".
    val faceDetector = remember {
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setMinFaceSize(0.15f)
            .enableTracking()
            .build()

        FaceDetection.getClient(options)
    }

    // Releases the detector and stops the executor when the preview leaves composition.
    DisposableEffect(Unit) {
        FaceCameraDisposable(faceDetector, analyzerExecutor)
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The factory runs once per AndroidView. FILL_CENTER crops the preview to fill the view,
        // and FaceOverlay copies that cropping with its max-of-ratios scale.
        AndroidView(
            factory = { ctx ->
                val previewView = PreviewView(ctx).apply {
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                }

                val cameraFuture = ProcessCameraProvider.getInstance(ctx)

                cameraFuture.addListener(
                    {
                        // The listener runs on the main executor after the future completes, so
                        // get() returns at once without blocking.
                        val cameraProvider = cameraFuture.get()

                        val preview = Preview.Builder()
                            .build()
                            .also { it.setSurfaceProvider(previewView.surfaceProvider) }

                        val capture = ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                            .build()

                        // Hands the use case to the screen as soon as it is built, before the
                        // binding below.
                        imageCaptureCallback(capture)

                        // KEEP_ONLY_LATEST drops frames that arrive while one is being processed,
                        // so quality messages refer to a recent frame.
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(
                                ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
                            )
                            .build()

                        analysis.setAnalyzer(analyzerExecutor) { imageProxy ->
                            val mediaImage = imageProxy.image

                            // A proxy without an image is closed straight away so CameraX can
                            // deliver the next frame.
                            if (mediaImage == null) {
                                imageProxy.close()
                                return@setAnalyzer
                            }

                            // Passing the rotation makes ML Kit report the bounding box and head
                            // angles for the upright image.
                            val rotation = imageProxy.imageInfo.rotationDegrees

                            val image = InputImage.fromMediaImage(
                                mediaImage,
                                rotation
                            )

                            // process() is asynchronous, so the proxy must stay open until it
                            // finishes. It is closed in the complete listener, which runs after
                            // either success or failure. With KEEP_ONLY_LATEST, no new frame is
                            // analysed until that close.
                            faceDetector
                                .process(image)
                                .addOnSuccessListener { faces ->
                                    sourceWidth = imageProxy.width
                                    sourceHeight = imageProxy.height

                                    if (faces.isEmpty()) {
                                        faceBounds = null
                                        qualityCallback(
                                            FaceQualityResult(
                                                false,
                                                "No face detected"
                                            )
                                        )
                                    } else if (faces.size > 1) {
                                        // Several faces clear the box as well, so the overlay
                                        // never shows one of them as if it had been chosen.
                                        faceBounds = null
                                        qualityCallback(
                                            FaceQualityResult(
                                                false,
                                                "Only one person should be visible"
                                            )
                                        )
                                    } else {
                                        // Exactly one face is present here; its box feeds the
                                        // overlay, and the face is graded against the pose read
                                        // through currentPose. The box is in the upright image,
                                        // whose sides a turn of 90 or 270 swaps.
                                        val face = faces.first()
                                        faceBounds = face.boundingBox
                                        val upright = rotation % 180 == 0

                                        val quality = validateEnrollmentFace(
                                            face = face,
                                            imageWidth =
                                                if (upright) imageProxy.width else imageProxy.height,
                                            imageHeight =
                                                if (upright) imageProxy.height else imageProxy.width,
                                            requiredPose = currentPose
                                        )

                                        qualityCallback(quality)
                                    }
                                }
                                .addOnFailureListener {
                                    // On failure the overlay is cleared and an invalid result
                                    // keeps the capture button disabled.
                                    faceBounds = null
                                    qualityCallback(
                                        FaceQualityResult(
                                            false,
                                            "Face detection failed"
                                        )
                                    )
                                }
                                .addOnCompleteListener {
                                    imageProxy.close()
                                }
                        }

                        // unbindAll clears any earlier bindings before this one. A binding failure
                        // is printed and shown as an invalid result, which keeps the capture
                        // button disabled.
                        try {
                            cameraProvider.unbindAll()

                            // The front camera is the reason FaceOverlay mirrors the box and
                            // captureEnrollmentImage sets isReversedHorizontal.
                            val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

                            cameraProvider.bindToLifecycle(
                                lifecycleOwner,
                                cameraSelector,
                                preview,
                                analysis,
                                capture
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                            qualityCallback(FaceQualityResult(false, "Could not open camera"))
                        }
                    },
                    ContextCompat.getMainExecutor(ctx)
                )

                previewView
            },
            modifier = Modifier.fillMaxSize()
        )

        // Drawn above the preview in raw-image coordinates mapped to the canvas. The guide oval is
        // drawn last, on top of everything.
        FaceOverlay(
            faceBox = faceBounds,
            imageWidth = sourceWidth,
            imageHeight = sourceHeight,
            modifier = Modifier.fillMaxSize()
        )

        FaceGuide(
            modifier = Modifier.align(Alignment.Center)
        )
    }
}

/**
 * A fixed 230×300 dp oval outline at 70% white. It is only a visual guide; validation never checks
 * the face against it.
 */
@Composable
fun FaceGuide(modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier.size(
            width = 230.dp,
            height = 300.dp
        )
    ) {
        drawOval(
            color = Color.White.copy(alpha = 0.70f),
            style = Stroke(width = 4f)
        )
    }
}

/**
 * Maps an ML Kit box from analysis-buffer coordinates onto the canvas so it lines up with the
 * FILL_CENTER, mirrored front preview.
 */
@Composable
fun FaceOverlay(
    faceBox: Rect?,
    imageWidth: Int,
    imageHeight: Int,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        // Nothing is drawn until one face has been seen and the frame size is known, which keeps
        // the division below away from zero.
        if (faceBox == null || imageWidth == 0 || imageHeight == 0) return@Canvas

        // Swapping width and height assumes the buffer is rotated 90° or 270° to portrait. For
        // example, a 640×480 buffer becomes a 480×640 upright source.
        val rotatedSourceWidth = imageHeight.toFloat()
        val rotatedSourceHeight = imageWidth.toFloat()

        val canvasWidth = size.width
        val canvasHeight = size.height

        // Taking the larger ratio matches FILL_CENTER cropping. On a 1080×1920 canvas with a
        // 480×640 source, the ratios are 2.25 and 3.0, so the scale is 3.0. The scaled size is
        // 1440×1920, giving offsetX = −180 and offsetY = 0.
        val scale = maxOf(
            canvasWidth / rotatedSourceWidth,
            canvasHeight / rotatedSourceHeight
        )

        val scaledWidth = rotatedSourceWidth * scale
        val scaledHeight = rotatedSourceHeight * scale

        val offsetX = (canvasWidth - scaledWidth) / 2f
        val offsetY = (canvasHeight - scaledHeight) / 2f

        val left = faceBox.left.toFloat()
        val top = faceBox.top.toFloat()
        val right = faceBox.right.toFloat()
        val bottom = faceBox.bottom.toFloat()

        // Mirrors horizontally because the front preview is mirrored. A box from left 100 to right
        // 300 in a 480-wide source becomes 180 to 380.
        val mirroredLeft = rotatedSourceWidth - right
        val mirroredRight = rotatedSourceWidth - left

        // Continuing the example: drawLeft = −180 + 180×3 = 360 and drawWidth = 1140 − 540 = 600.
        val drawLeft = offsetX + (mirroredLeft * scale)
        val drawTop = offsetY + (top * scale)
        val drawWidth = (mirroredRight * scale) - (mirroredLeft * scale)
        val drawHeight = (bottom * scale) - (top * scale)

        drawRect(
            color = Color(0xFF00FF66),
            topLeft = Offset(drawLeft, drawTop),
            size = Size(drawWidth, drawHeight),
            style = Stroke(width = 6f)
        )
    }
}

/**
 * A 56 dp white header row with a 48 dp back button slot that calls onBack, followed by the title.
 */
@Composable
fun BackHeader(
    title: String,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(Color.White)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(48.dp),
            content = Singletons.backIcon
        )

        Text(
            text = title,
            color = chatBTextDark,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * Shows a fixed step label for the current pose and three equal-width bars in FRONT, LEFT, RIGHT
 * order. A bar counts as completed if its pose is in capturedPoses and active if it is the current
 * pose.
 */
@Composable
fun EnrollmentProgress(
    currentPose: EnrollmentPose,
    capturedPoses: List<EnrollmentPose>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = when (currentPose) {
                EnrollmentPose.FRONT -> "Step 1 of 3 • Front"
                EnrollmentPose.LEFT -> "Step 2 of 3 • Slight Left"
                EnrollmentPose.RIGHT -> "Step 3 of 3 • Slight Right"
            },
            color = chatBTextDark,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )

        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            EnrollmentStep(
                modifier = Modifier.weight(1f),
                completed = capturedPoses.contains(EnrollmentPose.FRONT),
                active = currentPose == EnrollmentPose.FRONT
            )

            EnrollmentStep(
                modifier = Modifier.weight(1f),
                completed = capturedPoses.contains(EnrollmentPose.LEFT),
                active = currentPose == EnrollmentPose.LEFT
            )

            EnrollmentStep(
                modifier = Modifier.weight(1f),
                completed = capturedPoses.contains(EnrollmentPose.RIGHT),
                active = currentPose == EnrollmentPose.RIGHT
            )
        }
    }
}

@Composable
fun EnrollmentStep(
    modifier: Modifier = Modifier,
    completed: Boolean,
    active: Boolean
) {
    // Completed takes priority over active, so a pose that was already captured stays light green
    // even while it is current again.
    val color = when {
        completed -> chatBGreen
        active -> chatBDarkGreen
        else -> Color(0xFFD7E2DC)
    }

    Box(
        modifier = modifier
            .height(7.dp)
            .background(
                color = color,
                shape = RoundedCornerShape(50.dp)
            )
    )
}

/**
 * Gives the per-pose instruction shown above the camera. The when covers every pose, so no default
 * text is needed.
 */
fun instructionForPose(pose: EnrollmentPose): String {
    return when (pose) {
        EnrollmentPose.FRONT -> "Look straight at the camera"
        EnrollmentPose.LEFT -> "Turn your face slightly left"
        EnrollmentPose.RIGHT -> "Turn your face slightly right"
    }
}

/**
 * Runs the checks in a fixed order and returns at the first failure: frame size, then face size,
 * then head roll, then the yaw range for the pose. Only a face that passes every check yields
 * valid = true.
 */
fun validateEnrollmentFace(
    face: Face,
    imageWidth: Int,
    imageHeight: Int,
    requiredPose: EnrollmentPose
): FaceQualityResult {
    // A zero or negative frame size would make the ratios below meaningless, so the neutral prompt
    // is returned instead.
    if (imageWidth <= 0 || imageHeight <= 0) {
        return FaceQualityResult(
            false,
            "Position your face in the camera"
        )
    }

    val bounds: Rect = face.boundingBox

    // Box size as a share of the frame. A 200×260 box in a 480×640 frame gives about 0.42 and
    // 0.41, which passes both size limits.
    val faceWidthRatio = bounds.width().toFloat() / imageWidth
    val faceHeightRatio = bounds.height().toFloat() / imageHeight

    // Each side must be at least 0.18 of its frame dimension; either side falling short is enough
    // to fail.
    if (faceWidthRatio < 0.18f || faceHeightRatio < 0.18f) {
        return FaceQualityResult(false, "Move closer to the camera")
    }

    // Either side above 0.82 means the face nearly fills the frame.
    if (faceWidthRatio > 0.82f || faceHeightRatio > 0.82f) {
        return FaceQualityResult(false, "Move slightly away from the camera")
    }

    // Head angles from ML Kit, in degrees: Y is yaw (turning left or right) and Z is roll (tilt).
    val yaw = face.headEulerAngleY
    val roll = face.headEulerAngleZ

    // A tilt of more than 14° in either direction fails every pose, before yaw is looked at.
    if (kotlin.math.abs(roll) > 14f) {
        return FaceQualityResult(false, "Keep your head upright")
    }

    return when (requiredPose) {
        EnrollmentPose.FRONT -> {
            // Front accepts yaw from −12° to 12°, inclusive.
            if (kotlin.math.abs(yaw) <= 12f) {
                FaceQualityResult(true, "✓ Good front position")
            } else {
                FaceQualityResult(false, "Look straight at the camera")
            }
        }

        EnrollmentPose.LEFT -> {
            when {
                // This code treats positive yaw as a left turn and accepts 12°–35°, inclusive. A
                // yaw of exactly 12° therefore passes both FRONT and LEFT. A yaw of 40° falls to
                // the else branch.
                yaw in 12f..35f -> {
                    FaceQualityResult(true, "✓ Good left position")
                }

                yaw < 12f -> {
                    FaceQualityResult(false, "Turn slightly left")
                }

                else -> {
                    FaceQualityResult(false, "Turn a little back toward center")
                }
            }
        }

        EnrollmentPose.RIGHT -> {
            when {
                // Mirror image of LEFT: −35° to −12° passes. A yaw above −12° asks for more turn,
                // and one below −35° asks the user to turn back.
                yaw in -35f..-12f -> {
                    FaceQualityResult(true, "✓ Good right position")
                }

                yaw > -12f -> {
                    FaceQualityResult(false, "Turn slightly right")
                }

                else -> {
                    FaceQualityResult(false, "Turn a little back toward center")
                }
            }
        }
    }
}

/**
 * Saves one photo for a pose into the student's face folder and then optimises it on a separate
 * thread. onSuccess receives the absolute path and onError the failure. Both are posted to the
 * main executor: one directly from CameraX, the other through a hand-off after the optimisation
 * thread finishes. A file that fails at any stage is deleted before onError runs.
 */
fun captureEnrollmentImage(
    context: Context,
    imageCapture: ImageCapture,
    studentId: String,
    pose: EnrollmentPose,
    onSuccess: (String) -> Unit,
    onError: (Exception) -> Unit
) {
    // Replaces every character outside letters, digits, underscore and hyphen with an underscore,
    // so "A/12 b" becomes "A_12_b". cleanupOldEnrollmentImages applies the same rule and must keep
    // matching it.
    val safeStudentId = studentId.replace(
        Regex("[^A-Za-z0-9_-]"),
        "_"
    )

    val directory = File(
        context.filesDir,
        "faces/$safeStudentId"
    )

    if (!directory.exists()) {
        // mkdirs can return false if the folder appeared at the same moment, so only a folder that
        // still does not exist counts as a failure.
        val created = directory.mkdirs()

        if (!created && !directory.exists()) {
            onError(
                IllegalStateException(
                    "Could not create face image folder"
                )
            )
            return
        }
    }

    // Names the file like front_<epoch millis>.jpg, so every retake writes a new file. Older files
    // stay until cleanup removes them.
    val outputFile = File(
        directory,
        "${pose.name.lowercase()}_${System.currentTimeMillis()}.jpg"
    )

    // Asks CameraX to save the image flipped horizontally, so it matches the mirrored front
    // preview the user saw.
    val metadata = ImageCapture.Metadata().apply {
        isReversedHorizontal = true
    }

    val outputOptions = ImageCapture.OutputFileOptions.Builder(outputFile)
        .setMetadata(metadata)
        .build()

    // CameraX callbacks run on the main executor, which is why the slow optimisation below moves
    // to its own thread.
    imageCapture.takePicture(
        outputOptions,
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(
                outputFileResults: ImageCapture.OutputFileResults
            ) {
                // Guards against a success callback for a file that is missing or empty.
                if (
                    !outputFile.exists() ||
                    !outputFile.isFile ||
                    outputFile.length() <= 0L
                ) {
                    onError(
                        IllegalStateException(
                            "Captured image was not written correctly: ${outputFile.absolutePath}"
                        )
                    )
                    return
                }

                val originalSize = outputFile.length()

                Log.d(
                    "EnrollmentCapture",
                    "Original ${pose.name} image: ${outputFile.absolutePath}, $originalSize bytes"
                )

                // Decoding and re-encoding run off the main thread. Both outcomes are posted back
                // to the main executor, so callers always get their callbacks there.
                Thread {
                    try {
                        // Shrink the longest side to at most 1024px and
                        // recompress as JPEG with quality 85.
                        optimizeEnrollmentImage(
                            imageFile = outputFile,
                            maxDimension = 1024,
                            jpegQuality = 85
                        )

                        if (
                            !outputFile.exists() ||
                            !outputFile.isFile ||
                            outputFile.length() <= 0L
                        ) {
                            throw IllegalStateException(
                                "Optimized enrollment image is invalid"
                            )
                        }

                        val optimizedSize = outputFile.length()

                        Log.d(
                            "EnrollmentCapture",
                            "Optimized ${pose.name}: $originalSize bytes -> $optimizedSize bytes"
                        )

                        ContextCompat.getMainExecutor(context).execute {
                            onSuccess(outputFile.absolutePath)
                        }
                    } catch (exception: Exception) {
                        Log.e(
                            "EnrollmentCapture",
                            "Image optimization failed for ${pose.name}",
                            exception
                        )

                        // A failed or half-written file is removed so it cannot be mistaken for a
                        // valid capture.
                        if (outputFile.exists()) {
                            val deleted = outputFile.delete()

                            Log.d(
                                "EnrollmentCapture",
                                "Deleted failed capture: $deleted"
                            )
                        }

                        ContextCompat.getMainExecutor(context).execute {
                            onError(exception)
                        }
                    }
                }.start()
            }

            // On a camera failure any partial file is deleted, and the exception is passed on
            // unchanged.
            override fun onError(
                exception: ImageCaptureException
            ) {
                Log.e(
                    "EnrollmentCapture",
                    "Camera capture failed for ${pose.name}",
                    exception
                )

                if (outputFile.exists()) {
                    outputFile.delete()
                }

                onError(exception)
            }
        }
    )
}

/**
 * Rewrites a captured JPEG in place. It reads the bounds, picks a power-of-two sample size and
 * decodes the image. Then it bakes the EXIF orientation into the pixels, scales the longest side
 * down to maxDimension and overwrites the file at a clamped quality. Intermediate bitmaps are
 * recycled as soon as they are replaced. Any failure throws, and the caller deletes the file.
 */
@Throws(IOException::class)
private fun optimizeEnrollmentImage(
    imageFile: File,
    maxDimension: Int = 1024,
    jpegQuality: Int = 85
) {
    // require throws IllegalArgumentException, which the caller's catch (Exception) handles like
    // any other failure.
    require(maxDimension > 0) {
        "maxDimension must be greater than 0"
    }

    // ------------------------------------------------------------
    // STEP 1: Decode only the image bounds first.
    // ------------------------------------------------------------
    val boundsOptions = BitmapFactory.Options().apply {
        // Bounds-only decoding fills in outWidth and outHeight without allocating pixel memory.
        inJustDecodeBounds = true
    }

    BitmapFactory.decodeFile(
        imageFile.absolutePath,
        boundsOptions
    )

    val originalWidth = boundsOptions.outWidth
    val originalHeight = boundsOptions.outHeight

    // Undecodable data leaves the dimensions at zero or below, so this is the first point where a
    // bad file is caught.
    if (originalWidth <= 0 || originalHeight <= 0) {
        throw IllegalStateException(
            "Could not read captured image dimensions"
        )
    }

    Log.d(
        "EnrollmentOptimize",
        "Original image dimensions: ${originalWidth}x${originalHeight}"
    )

    // ------------------------------------------------------------
    // STEP 2: Calculate sample size to reduce memory usage.
    // ------------------------------------------------------------
    var sampleSize = 1
    var width = originalWidth
    var height = originalHeight

    // Halves the size while either half would still be at least maxDimension. For a 4000×3000
    // image and a limit of 1024: the first halving gives 2000×1500 with sample size 2. It then
    // stops, because 1000 and 750 are both below 1024. The decoded image is never sampled below
    // the limit, so step 5 only ever scales down.
    while (
        width / 2 >= maxDimension ||
        height / 2 >= maxDimension
    ) {
        width /= 2
        height /= 2
        sampleSize *= 2
    }

    Log.d(
        "EnrollmentOptimize",
        "Decode sample size: $sampleSize"
    )

    // ------------------------------------------------------------
    // STEP 3: Decode the actual bitmap with reduced sample size.
    // ------------------------------------------------------------
    val decodeOptions = BitmapFactory.Options().apply {
        // Always a power of two, which is the value BitmapFactory handles exactly.
        inSampleSize = sampleSize
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }

    val decodedBitmap = BitmapFactory.decodeFile(
        imageFile.absolutePath,
        decodeOptions
    ) ?: throw IllegalStateException(
        "Could not decode captured image"
    )

    Log.d(
        "EnrollmentOptimize",
        "Decoded bitmap: ${decodedBitmap.width}x${decodedBitmap.height}"
    )

    // ------------------------------------------------------------
    // STEP 4: Read EXIF orientation.
    //
    // Camera images may contain orientation metadata instead of physically
    // rotating the pixels. The rotation is baked into the pixels before
    // resizing.
    // ------------------------------------------------------------
    val exifInterface = ExifInterface(
        imageFile.absolutePath
    )

    val orientation = exifInterface.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL
    )

    Log.d(
        "EnrollmentOptimize",
        "EXIF orientation: $orientation"
    )

    val matrix = Matrix()

    // Maps each EXIF orientation to the transform that makes the pixels upright. The flip cases
    // cover images saved with a mirror flag.
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> {
            matrix.postRotate(90f)
        }

        ExifInterface.ORIENTATION_ROTATE_180 -> {
            matrix.postRotate(180f)
        }

        ExifInterface.ORIENTATION_ROTATE_270 -> {
            matrix.postRotate(270f)
        }

        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
            matrix.postScale(-1f, 1f)
        }

        ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
            matrix.postScale(1f, -1f)
        }

        // Transpose is built as a 90° rotation followed by a horizontal mirror. Transverse uses
        // 270° with the same mirror.
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.postRotate(90f)
            matrix.postScale(-1f, 1f)
        }

        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.postRotate(270f)
            matrix.postScale(-1f, 1f)
        }

        else -> {
            // No rotation needed.
        }
    }

    val orientedBitmap =
        if (
            orientation == ExifInterface.ORIENTATION_NORMAL ||
            orientation == ExifInterface.ORIENTATION_UNDEFINED
        ) {
            decodedBitmap
        } else {
            // Filtering is turned on so the transform resamples smoothly. The output size follows
            // the matrix, so 90° and 270° swap width and height.
            Bitmap.createBitmap(
                decodedBitmap,
                0,
                0,
                decodedBitmap.width,
                decodedBitmap.height,
                matrix,
                true
            )
        }

    // Only a bitmap that has been replaced is recycled. The identity check keeps the bitmap still
    // in use from being freed.
    if (
        orientedBitmap != decodedBitmap &&
        !decodedBitmap.isRecycled
    ) {
        decodedBitmap.recycle()
    }

    // ------------------------------------------------------------
    // STEP 5: Resize if still larger than max dimension.
    //
    // This keeps the aspect ratio while ensuring the longest side is maxDimension.
    // ------------------------------------------------------------
    val currentWidth = orientedBitmap.width
    val currentHeight = orientedBitmap.height
    // After a 90° rotation the 2000×1500 example becomes 1500×2000. Its longest side is 2000 >
    // 1024, so the scale is 0.512 and the result is 768×1024.
    val currentMaxSize = maxOf(currentWidth, currentHeight)

    val finalBitmap =
        if (currentMaxSize > maxDimension) {
            val scale = maxDimension.toFloat() / currentMaxSize.toFloat()

            // The truncated size is kept at least 1, so a very thin image never asks for a
            // zero-sized bitmap.
            val scaledWidth = (currentWidth * scale)
                .toInt()
                .coerceAtLeast(1)

            val scaledHeight = (currentHeight * scale)
                .toInt()
                .coerceAtLeast(1)

            Bitmap.createScaledBitmap(
                orientedBitmap,
                scaledWidth,
                scaledHeight,
                true
            )
        } else {
            orientedBitmap
        }

    // Frees the oriented bitmap once it has been replaced by the scaled copy.
    if (
        finalBitmap != orientedBitmap &&
        !orientedBitmap.isRecycled
    ) {
        orientedBitmap.recycle()
    }

    Log.d(
        "EnrollmentOptimize",
        "Final bitmap dimensions: ${finalBitmap.width}x${finalBitmap.height}"
    )

    // ------------------------------------------------------------
    // STEP 6: Compress and overwrite the same JPEG file.
    //
    // The rewritten JPEG carries no EXIF; the orientation is already
    // applied to the pixels.
    // ------------------------------------------------------------
    try {
        // Opening with append = false truncates the original file. If writing fails partway, the
        // file may be left truncated, and the caller then deletes it.
        FileOutputStream(
            imageFile,
            false
        ).use { outputStream ->
            val compressed = finalBitmap.compress(
                Bitmap.CompressFormat.JPEG,
                jpegQuality.coerceIn(70, 95),
                outputStream
            )

            if (!compressed) {
                throw IllegalStateException(
                    "JPEG compression failed"
                )
            }

            outputStream.flush()
        }
    } finally {
        // Runs whether compression succeeded or threw, so the final bitmap is always freed.
        if (!finalBitmap.isRecycled) {
            finalBitmap.recycle()
        }
    }

    // A final check that the overwrite produced a non-empty file.
    if (
        !imageFile.exists() ||
        !imageFile.isFile ||
        imageFile.length() <= 0L
    ) {
        throw IllegalStateException(
            "Optimized image was not saved correctly"
        )
    }

    Log.d(
        "EnrollmentOptimize",
        "Optimized file saved: ${imageFile.length()} bytes"
    )
}

/**
 * Deletes every .jpg in the student's face folder whose absolute path is not in keepPaths. Other
 * file types and subfolders are left alone. An empty keepPaths removes every JPEG in the folder.
 */
fun cleanupOldEnrollmentImages(
    context: Context,
    studentId: String,
    keepPaths: Set<String>
) {
    // Must use the same sanitising rule as captureEnrollmentImage, or it would scan a different
    // folder.
    val safeStudentId = studentId.replace(
        Regex("[^A-Za-z0-9_-]"),
        "_"
    )

    val directory = File(
        context.filesDir,
        "faces/$safeStudentId"
    )

    if (!directory.exists()) return

    // Keep paths are converted with absolutePath, not canonical paths. They must therefore be
    // written the way capture reported them for the comparison to match.
    val keepAbsolutePaths = keepPaths.map {
        File(it).absolutePath
    }.toSet()

    // listFiles returns null on an I/O error, and in that case nothing is deleted.
    directory.listFiles()?.forEach { file ->
        val isImage =
            file.isFile &&
                    file.extension.equals(
                        "jpg",
                        ignoreCase = true
                    )

        // A failed delete is only logged, and the loop moves on to the remaining files.
        if (isImage && file.absolutePath !in keepAbsolutePaths) {
            val deleted = file.delete()

            Log.d(
                "EnrollmentCleanup",
                "Delete old image ${file.name}: $deleted"
            )
        }
    }
}
