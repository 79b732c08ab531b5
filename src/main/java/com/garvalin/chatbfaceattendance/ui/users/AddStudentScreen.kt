/*
 * Collects a new student's name, gender, birth date, phone, photo, course and start date, checks
 * them, and passes them to CreateStudentRepository to create the student. AddStudentScreen keeps
 * every form value in remembered MutableState holders. Courses load once on entry, the first one
 * is preselected, and the fee is worked out again on each recomposition from the selected course.
 * A gallery or camera photo is first copied into app storage, and only its saved path and a bitmap
 * built from that path are kept. submit validates without suspending, then runs the create call in
 * a coroutine; while the submitting flag is true the inputs are disabled and the button shows a
 * spinner.
 */
package com.garvalin.chatbfaceattendance.ui.users

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.network.importusers.CourseItem
import com.garvalin.chatbfaceattendance.data.repository.CreateStudentRepository
import com.garvalin.chatbfaceattendance.face.FaceImageLoader
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBLightGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * Uses the default locale, so month abbreviations follow the device language; a day 5 in March
 * shows as "05 Mar" and then the four-digit year in an English locale.
 */
private val displayDateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault())

/**
 * Forwards straight to AddStudentScreen, passing onEnrollmentComplete in as onStudentCreated.
 */
@Composable
fun StudentEnrollmentScreen(onBack: () -> Unit, onEnrollmentComplete: () -> Unit) = AddStudentScreen(onBack, onEnrollmentComplete)

@Composable
fun AddStudentScreen(onBack: () -> Unit, onStudentCreated: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built once for the screen's time in composition, from applicationContext, so recompositions
    // reuse the same repository instead of creating a new one on every pass.
    val repository = remember {
        CreateStudentRepository(
            context.applicationContext,
            DatabaseProvider.getDatabase(context.applicationContext).studentDao(),
            SecureSessionManager(context.applicationContext)
        )
    }

    val name = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("Male") }
    // Starts as null so the user must pick a birth date; submit rejects the form while it is still
    // null.
    val dob = remember { mutableStateOf<LocalDate?>(null) }
    val phone = remember { mutableStateOf("") }
    // Unlike the birth date, the start date defaults to today, so the form can be submitted
    // without ever opening its picker.
    val startDate = remember { mutableStateOf(LocalDate.now()) }
    val imagePath = remember { mutableStateOf<String?>(null) }
    val imageBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val courses = remember { mutableStateOf<List<CourseItem>>(emptyList()) }
    val selectedCourse = remember { mutableStateOf<CourseItem?>(null) }
    val showCourseMenu = remember { mutableStateOf(false) }
    // Starts as true so the course field and the submit button stay disabled until the first
    // course load finishes, whether it succeeds or fails.
    val coursesLoading = remember { mutableStateOf(true) }
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // GetContent gives null when the user cancels, so nothing changes and any earlier photo stays.
    // Otherwise the image is copied first, and only the copied file's path is stored.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { handleGalleryResult(context, it, imagePath, imageBitmap, error) } }
    }
    // TakePicturePreview hands back a Bitmap rather than a file, so it is written to JPEG before
    // useImage gets a path.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { scope.launch { handleCameraResult(context, it, imagePath, imageBitmap, error) } }
    }
    // Only reached when the camera permission was not already held. If it is granted, the camera
    // opens at once; if it is denied, the message appears in the error text above the button.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraLauncher.launch(null) else error.value = "Camera permission is required to take a student photo."
    }

    // Keyed on Unit, so this runs once when the screen enters composition. On failure, courses
    // stays empty and selectedCourse stays null, so a later submit stops at "Select a course."
    LaunchedEffect(Unit) {
        coursesLoading.value = true
        repository.getCourses().onSuccess {
            courses.value = it
            selectedCourse.value = it.firstOrNull()
        }.onFailure { error.value = it.message ?: "Unable to load courses." }
        coursesLoading.value = false
    }

    // The first subscription plan's price wins, then the course billing amount.
    val selectedPlan = selectedCourse.value?.subscriptionPlans?.firstOrNull()
    // For example, a plan priced 1200.0 shows as 1200 even if billingConfig.amount is 1500.0. With
    // no plan and no billing amount, the fee falls back to 0.0 and shows as 0.
    val fee = selectedPlan?.price ?: selectedCourse.value?.billingConfig?.amount ?: 0.0

    Column(Modifier.fillMaxSize().background(ChatBBackground).statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, enabled = !submitting.value) {
                Icon(Icons.Default.ArrowBack, null)
            }
            Spacer(Modifier.width(4.dp))
            Text("Add Student", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = ChatBTextDark)
        }

        // Only this inner column scrolls, so the top bar stays fixed. Its weight(1f) makes it fill
        // whatever height the bar leaves.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
            StudentFormCard("Student Information") {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !submitting.value, label = { Text("Student Name") }, singleLine = true)
                Spacer(Modifier.height(16.dp))
                Text("Gender", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = ChatBTextDark)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("Male", "Female", "Other").forEach { option ->
                        FilterChip(selected = gender.value == option, onClick = { gender.value = option }, label = { Text(option) }, enabled = !submitting.value)
                    }
                }
                Spacer(Modifier.height(14.dp))
                // When no birth date is set, the picker opens ten years before today. Passing true
                // caps the picker at today, so a future birth date cannot be picked.
                DateSelectionField(
                    label = "Date of Birth",
                    value = dob.value?.format(displayDateFormatter).orEmpty(),
                    enabled = !submitting.value,
                    onClick = { chooseDate(context, dob.value ?: LocalDate.now().minusYears(10), true) { dob.value = it } }
                )
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = phone.value,
                    // Keep digits only, at most 15 of them.
                    onValueChange = { value -> phone.value = value.filter(Char::isDigit).take(15) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting.value,
                    label = { Text("Phone Number") },
                    prefix = { Text("+91 ") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
            }

            Spacer(Modifier.height(16.dp))
            StudentFormCard("Student Image") {
                Box(
                    Modifier.size(112.dp).clip(CircleShape).background(ChatBLightGreen).align(Alignment.CenterHorizontally),
                    contentAlignment = Alignment.Center
                ) {
                    val bitmap = imageBitmap.value
                    if (bitmap != null) {
                        Image(bitmap.asImageBitmap(), "Student image", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        // With no photo, the circle shows the first letter of the trimmed name in
                        // upper case: "  asha" shows "A", and a blank name shows "?".
                        Text(name.value.trim().take(1).uppercase(Locale.ROOT).ifBlank { "?" }, fontSize = 34.sp, fontWeight = FontWeight.Bold, color = ChatBGreen)
                    }
                }
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(onClick = { galleryLauncher.launch("image/*") }, modifier = Modifier.weight(1f), enabled = !submitting.value) { Text("Gallery") }
                    OutlinedButton(
                        onClick = OpenCameraAction(context, cameraLauncher, permissionLauncher),
                        modifier = Modifier.weight(1f),
                        enabled = !submitting.value
                    ) { Text("Camera") }
                }
            }

            Spacer(Modifier.height(16.dp))
            StudentFormCard("Course & Fee") {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // While courses load, the field shows a loading notice in place of the course
                    // title. After loading, a null selection shows as an empty field.
                    val value = when {
                        coursesLoading.value -> "Loading courses..."
                        else -> selectedCourse.value?.title.orEmpty()
                    }
                    // The field is read-only and its onValueChange does nothing. Both a tap on the
                    // field and the arrow icon open the menu, and both are disabled while courses
                    // load or a submit runs.
                    OutlinedTextField(
                        value = value,
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !coursesLoading.value && !submitting.value) { showCourseMenu.value = true },
                        enabled = !coursesLoading.value && !submitting.value,
                        readOnly = true,
                        label = { Text("Course") },
                        singleLine = true,
                        trailingIcon = { IconButton(onClick = { showCourseMenu.value = true }, enabled = !coursesLoading.value && !submitting.value) { Icon(Icons.Default.ArrowDropDown, null) } }
                    )
                    // Picking an item replaces selectedCourse and closes the menu. The fee above
                    // is then worked out again from the new course on the next recomposition.
                    DropdownMenu(expanded = showCourseMenu.value, onDismissRequest = { showCourseMenu.value = false }, modifier = Modifier.fillMaxWidth(0.88f)) {
                        courses.value.forEach { course ->
                            DropdownMenuItem(text = { Text(course.title.orEmpty()) }, onClick = {
                                selectedCourse.value = course
                                showCourseMenu.value = false
                            })
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // Read-only and driven by fee alone. Its enabled flag depends only on
                // coursesLoading, not on submitting.
                OutlinedTextField(value = fee.formatAmount(), onValueChange = {}, modifier = Modifier.fillMaxWidth(), enabled = !coursesLoading.value, readOnly = true, label = { Text("Fee") }, prefix = { Text("₹ ") }, singleLine = true)
                Spacer(Modifier.height(14.dp))
                // Passes false for maxToday, so the start date picker has no upper bound and
                // future dates are allowed.
                DateSelectionField(
                    label = "Start Date",
                    value = startDate.value.format(displayDateFormatter),
                    enabled = !submitting.value,
                    onClick = { chooseDate(context, startDate.value, false) { startDate.value = it } }
                )
            }

            // One slot shared by course-load failure, camera permission denial, validation and
            // create failure; each new message replaces the last.
            error.value?.let {
                Spacer(Modifier.height(14.dp))
                Text(it, modifier = Modifier.fillMaxWidth(), fontSize = 13.sp, color = Color(0xFFC62828))
            }
            Spacer(Modifier.height(20.dp))
            // Disabled while a submit runs or courses are still loading, so the create call cannot
            // be started again from here during that time.
            Button(
                onClick = { submit(scope, name, dob, phone, selectedCourse, error, repository, submitting, gender, startDate, imagePath, context, onStudentCreated) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !submitting.value && !coursesLoading.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ChatBGreen)
            ) {
                // The spinner replaces the label for as long as submitting is true.
                if (submitting.value) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("Add Student", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Wraps one form section in a white rounded card, with a bold title above content() and fixed
 * spacing between them.
 */
@Composable
private fun StudentFormCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(18.dp)) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = ChatBTextDark)
            Spacer(Modifier.height(14.dp))
            content()
        }
    }
}

/**
 * A read-only text field that stands in for a date button: the field body and the calendar icon
 * both call onClick, and typing never changes value.
 */
@Composable
private fun DateSelectionField(label: String, value: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = {},
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick),
        enabled = enabled,
        readOnly = true,
        singleLine = true,
        label = { Text(label) },
        placeholder = { Text("Select date") },
        trailingIcon = { IconButton(onClick = onClick, enabled = enabled) { Icon(Icons.Default.CalendarMonth, "Select $label") } }
    )
}

/**
 * Whole amounts drop their decimals and others keep two: 1500.0 gives "1500" and 1499.5 gives
 * "1499.50", using the default locale's decimal mark.
 */
private fun Double.formatAmount(): String = if (this % 1.0 == 0.0) toLong().toString() else "%.2f".format(Locale.getDefault(), this)

// Keeps the path and the preview together: passing null clears both, and a non-null path is
// decoded through FaceImageLoader with the argument 600.
internal fun useImage(path: String?, selectedImagePath: MutableState<String?>, selectedImage: MutableState<Bitmap?>) {
    selectedImagePath.value = path
    selectedImage.value = path?.let { FaceImageLoader.loadCorrectlyOrientedBitmap(it, 600) }
}

// Checks the CAMERA permission first. If it is held, the camera opens directly; if not,
// cameraPermissionLauncher asks for it and opens the camera only after it is granted.
internal fun openCamera(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) cameraLauncher.launch(null)
    else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
}

private fun chooseDate(context: Context, date: LocalDate, maxToday: Boolean, onPicked: (LocalDate) -> Unit) {
    // DatePicker months count from zero while LocalDate months count from one, hence the -1 going
    // in and the +1 coming back; March goes in as 2 and comes back as 3.
    val dialog = DatePickerDialog(context, { _, y, m, d -> onPicked(LocalDate.of(y, m + 1, d)) }, date.year, date.monthValue - 1, date.dayOfMonth)
    // Caps selection at the current instant, which limits the picker to today or earlier.
    if (maxToday) dialog.datePicker.maxDate = System.currentTimeMillis()
    dialog.show()
}

/**
 * Takes the MutableState holders rather than their values, so it reads the current form when
 * tapped and can write error and submitting back to the screen.
 */
private fun submit(
    scope: CoroutineScope,
    name: MutableState<String>,
    dob: MutableState<LocalDate?>,
    phone: MutableState<String>,
    selectedCourse: MutableState<CourseItem?>,
    error: MutableState<String?>,
    repository: CreateStudentRepository,
    submitting: MutableState<Boolean>,
    gender: MutableState<String>,
    startDate: MutableState<LocalDate>,
    imagePath: MutableState<String?>,
    context: Context,
    onStudentCreated: () -> Unit
) {
    // Checks run in order and only the first failure is shown; a valid form clears any earlier
    // message, including a course-load error.
    error.value = when {
        name.value.trim().isBlank() -> "Enter the student name."
        dob.value == null -> "Select the date of birth."
        // Phone input already holds only digits and is capped at 15 by its field, so in practice
        // this rejects fewer than 7 digits: "123456" fails and "1234567" passes.
        phone.value.length !in 7..15 -> "Enter a valid phone number."
        selectedCourse.value == null -> "Select a course."
        else -> null
    }
    // Stops early when no course is chosen; by then error already holds a message, either the
    // course one or an earlier failed check. It also gives a non-null course for use inside the
    // coroutine.
    val course = selectedCourse.value ?: return
    // Any other failed check ends submission here without starting the coroutine.
    if (error.value != null) return
    scope.launch {
        submitting.value = true
        // Sends the raw form values. imagePath is null when no photo was chosen or when saving the
        // photo failed.
        repository.createStudent(name.value, gender.value, dob.value, phone.value, startDate.value, course, imagePath.value)
            .onSuccess { result ->
                Toast.makeText(context, result.message, if (result.subscriptionCreated) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
                onStudentCreated()
            }.onFailure {
                error.value = it.message ?: "Unable to add student."
            }
        // Runs after either outcome. On success onStudentCreated has already been called by this
        // point; on failure this turns the form back on so the user can edit and retry.
        submitting.value = false
    }
}

// Copies the picked image into app storage; returns its path, or null on failure.
internal fun saveGalleryImage(context: Context, uri: Uri): String? {
    return runCatching {
        // mkdirs is called on every save and does nothing once the folder exists. The random UUID
        // name means each pick writes a new file instead of replacing the last one.
        val dir = File(context.filesDir, "student_profile_images").apply { mkdirs() }
        val file = File(dir, "student-${UUID.randomUUID()}.jpg")
        // runCatching is inline, so this return leaves saveGalleryImage itself with null when the
        // resolver gives no stream for the URI.
        val input = context.contentResolver.openInputStream(uri) ?: return null
        // Both streams are closed by use, even if the copy throws; any exception is turned into
        // null by runCatching.
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
        file.absolutePath
    }.getOrNull()
}

// Stores the captured bitmap as JPEG in app storage; returns its path, or null on failure.
internal fun saveCameraImage(context: Context, bitmap: Bitmap): String? {
    return runCatching {
        val dir = File(context.filesDir, "student_profile_images").apply { mkdirs() }
        val file = File(dir, "student-${UUID.randomUUID()}.jpg")
        // check throws when compress reports failure, so a failed encode returns null just like an
        // I/O error. The JPEG is written at quality 92.
        file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it)) }
        file.absolutePath
    }.getOrNull()
}
