/*
 * Shows one subscription's fee history and lets the user record a payment against it.
 * StudentFeeDetailsScreen keeps all screen state in remembered variables and hands setter lambdas
 * to loadDetails, which fetches the subscription through FeeCollectionRepository and writes the
 * student header fields and fee rows back through those setters. The same load runs on first
 * composition, from the Retry button, and after a payment succeeds, so the table always reflects
 * the repository's latest answer. FeeTable draws the rows as fixed-width columns, using
 * formatMoney, formatFeeDate and parseDateForSorting to turn the raw row fields into display text
 * and sort order.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsControllerCompat
import com.garvalin.chatbfaceattendance.data.network.importusers.SubscriptionFeeItem
import com.garvalin.chatbfaceattendance.data.repository.FeeCollectionRepository
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBorder
import com.garvalin.chatbfaceattendance.ui.theme.ChatBDarkGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBError
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBLightGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBSurfaceVariant
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun StudentFeeDetailsScreen(
    subscriptionId: String,
    repository: FeeCollectionRepository,
    onBack: () -> Unit,
    onRecordPayment: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once when the screen enters composition and its onDispose runs
    // once when it leaves. Setting isAppearanceLightStatusBars to false gives light status bar
    // icons over the dark green header, and disposal (StatusBarAppearanceReset) sets both bars back
    // to light. If the context is not an Activity, window is null and both steps are skipped.
    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window
        if (window != null) {
            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = true
        }
        StatusBarAppearanceReset(window)
    }

    // The payment id, name and member code start blank and are filled only by a successful load.
    // The Record Payment button and the submit path both check paymentSubscriptionId, so nothing
    // can be submitted before a load has supplied it.
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val paymentSubscriptionIdState = remember { mutableStateOf("") }
    var paymentSubscriptionId by paymentSubscriptionIdState
    val studentNameState = remember { mutableStateOf("") }
    var studentName by studentNameState
    val memberCodeState = remember { mutableStateOf("") }
    var memberCode by memberCodeState
    val feeRowsState = remember { mutableStateOf<List<SubscriptionFeeItem>>(emptyList()) }
    var feeRows by feeRowsState
    val showPaymentSheetState = remember { mutableStateOf(false) }
    var showPaymentSheet by showPaymentSheetState
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    val paymentErrorState = remember { mutableStateOf<String?>(null) }
    var paymentError by paymentErrorState
    val successMessageState = remember { mutableStateOf<String?>(null) }
    var successMessage by successMessageState

    // Keyed on subscriptionId, so a new id passed in by the caller triggers a fresh load, while
    // recompositions with the same id do not.
    LaunchedEffect(subscriptionId) {
        loadDetails(
            scope = scope,
            repository = repository,
            subscriptionId = subscriptionId,
            setLoading = { isLoading = it },
            setError = { errorMessage = it },
            setPaymentSubscriptionId = { paymentSubscriptionId = it },
            setStudentName = { studentName = it },
            setMemberCode = { memberCode = it },
            setFeeRows = { feeRows = it }
        )
    }

    if (showPaymentSheet) {
        // Closing the sheet is ignored while a submission is in flight, so the sheet and its error
        // stay visible until the repository call returns.
        RecordPaymentBottomSheet(
            isSubmitting = isSubmitting,
            onDismiss = {
                if (!isSubmitting) {
                    showPaymentSheet = false
                    paymentError = null
                }
            },
            onSubmit = { paymentMethod, paymentDate, amount ->
                if (!isSubmitting) {
                    // This repeats the button's check because the sheet's callback can fire on its
                    // own; a blank id sets the inline error and makes no repository call.
                    if (paymentSubscriptionId.isBlank()) {
                        paymentError = "Subscription ID is unavailable."
                    } else {
                        scope.launch {
                            recordStudentPayment(
                                repository = repository,
                                amount = amount,
                                paymentDate = paymentDate,
                                paymentMethod = paymentMethod,
                                isSubmittingPayment = isSubmittingState,
                                paymentErrorMessage = paymentErrorState,
                                paymentSuccessMessage = successMessageState,
                                paymentSubscriptionId = paymentSubscriptionIdState,
                                showRecordPaymentSheet = showPaymentSheetState,
                                scope = scope,
                                subscriptionId = subscriptionId,
                                isLoading = isLoadingState,
                                errorMessage = errorMessageState,
                                studentName = studentNameState,
                                memberCode = memberCodeState,
                                feeRows = feeRowsState,
                                onRecordPayment = onRecordPayment
                            )
                        }
                    }
                }
            }
        )
    }

    Scaffold(
        bottomBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 8.dp
            ) {
                // The button is enabled only after a successful, non-empty load with a known
                // payment id and while no submission is running. Pressing it clears both banners
                // before opening the sheet.
                Button(
                    onClick = {
                        paymentError = null
                        successMessage = null
                        if (paymentSubscriptionId.isNotBlank()) {
                            showPaymentSheet = true
                        } else {
                            paymentError = "Subscription ID is unavailable."
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 14.dp)
                        .height(58.dp),
                    enabled = !isLoading && !isSubmitting && errorMessage == null && feeRows.isNotEmpty() && paymentSubscriptionId.isNotBlank(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ChatBGreen,
                        contentColor = Color.White
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
                ) {
                    // A fixed 10dp spacer separates the bold rupee sign from the label, and the
                    // sign is larger (22sp against 17sp).
                    Text(
                        text = "₹",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Record Payment",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        snackbarHost = {},
        containerColor = ChatBBackground,
        contentWindowInsets = WindowInsets(0.dp, 0.dp, 0.dp, 0.dp)
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = ChatBDarkGreen
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(
                            text = "Fee Details",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            fontSize = 20.sp,
                            maxLines = 1
                        )
                        // The subtitle appears once either field is known. With a blank name and
                        // member code A1 it reads "Student  •  ID: A1"; with a name and a blank
                        // code only the name is shown.
                        if (studentName.isNotBlank() || memberCode.isNotBlank()) {
                            Text(
                                text = buildString {
                                    append(studentName.ifBlank { "Student" })
                                    if (memberCode.isNotBlank()) {
                                        append("  •  ID: $memberCode")
                                    }
                                },
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }

            // Both banners sit above the body and stay visible whatever the loading, error or
            // table state below them is.
            if (successMessage != null) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, top = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = ChatBLightGreen
                ) {
                    Text(
                        text = successMessage ?: "",
                        modifier = Modifier.padding(14.dp),
                        color = ChatBDarkGreen,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            if (paymentError != null) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, top = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFFFFEDEC)
                ) {
                    Text(
                        text = paymentError ?: "",
                        modifier = Modifier.padding(14.dp),
                        color = ChatBError,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            when {
                // Branch order sets priority: the spinner covers any stale error or rows during a
                // reload, a load error hides rows left over from an earlier load, and the empty
                // message appears only after a successful load with no payments.
                isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = ChatBGreen)
                    }
                }
                errorMessage != null -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = errorMessage ?: "",
                            color = ChatBTextGrey,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Retry runs the same load as the first one, which clears errorMessage and
                        // shows the spinner until the new result arrives.
                        Button(
                            onClick = {
                                loadDetails(
                                    scope = scope,
                                    repository = repository,
                                    subscriptionId = subscriptionId,
                                    setLoading = { isLoading = it },
                                    setError = { errorMessage = it },
                                    setPaymentSubscriptionId = { paymentSubscriptionId = it },
                                    setStudentName = { studentName = it },
                                    setMemberCode = { memberCode = it },
                                    setFeeRows = { feeRows = it }
                                )
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = ChatBGreen)
                        ) {
                            Text("Retry")
                        }
                    }
                }
                feeRows.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No fee records found.",
                            color = ChatBTextGrey,
                            fontSize = 15.sp
                        )
                    }
                }
                else -> {
                    FeeTable(feeRows)
                }
            }
        }
    }
}

/**
 * Header and data rows share the same seven column widths, 128, 78, 94, 84, 100, 92 and 160 dp, so
 * the columns line up. Each row has its own horizontal scroll state, so wider content scrolls one
 * row at a time rather than the whole table moving together.
 */
@Composable
private fun FeeTable(
    rows: List<SubscriptionFeeItem>
) {
    val context = LocalContext.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header is a separate first item, so it scrolls away with the list instead of staying
        // pinned.
        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                tonalElevation = 1.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TableHeaderText("PERIOD", Modifier.width(128.dp), TextAlign.Start)
                    TableHeaderText("CYCLE #", Modifier.width(78.dp), TextAlign.Center)
                    TableHeaderText("AMOUNT", Modifier.width(94.dp), TextAlign.End)
                    TableHeaderText("STATUS", Modifier.width(84.dp), TextAlign.Center)
                    TableHeaderText("DATE", Modifier.width(100.dp), TextAlign.Start)
                    TableHeaderText("METHOD", Modifier.width(92.dp), TextAlign.Start)
                    TableHeaderText("REMARKS", Modifier.width(160.dp), TextAlign.Start)
                }
            }
        }
        // Lazy list keys must be unique. The key prefers the row id, then the period key, and
        // otherwise joins due date and period number, so a row with neither id nor period key, a
        // null due date and period number 3 gets the key "null-3".
        items(rows, key = { row -> row._id ?: row.periodKey ?: "${row.dueDate}-${row.periodNumber}" }) { row ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = Color.White,
                border = androidx.compose.foundation.BorderStroke(1.dp, ChatBBorder),
                shadowElevation = 2.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each null field gets its own placeholder: "Fee Entry" for the label, "-" for
                    // the cycle number and notes, zero for the amount and "pending" for the
                    // status.
                    TableCellText(row.label ?: "Fee Entry", modifier = Modifier.width(128.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    TableCellText((row.periodNumber ?: "-").toString(), modifier = Modifier.width(78.dp), align = TextAlign.Center, fontSize = 13.sp)
                    TableCellText(formatMoney(row.amount ?: 0.0), modifier = Modifier.width(94.dp), align = TextAlign.End, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    StatusBadge(row.status ?: "pending", modifier = Modifier.width(84.dp))
                    TableCellText(formatFeeDate(row.dueDate), modifier = Modifier.width(100.dp), fontSize = 13.sp)
                    // The method label is built from the row and an empty list, so any name lookup
                    // the helper does from that list has nothing to match.
                    TableCellText(SubscriptionUtils.getPaymentMethodDisplayLabel(context, row, emptyList()), modifier = Modifier.width(92.dp), fontSize = 13.sp)
                    // Remarks are cut to one line so long notes don't make this row taller than
                    // the others.
                    TableCellText(row.notes ?: "-", modifier = Modifier.width(160.dp), fontSize = 13.sp,  maxLines = 1)
                }
            }
        }
        // Below the schedule, the same rows as date, amount, paid and due, where a row with an
        // invoice opens it (FeeRowContent). The background is applied before the padding, so the
        // rounded colour fills the whole header row and the padding only insets the labels.
        item {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(ChatBSurfaceVariant, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weights total 4.35, so Date takes about 31% of the inner width and each
                // of the other columns about 23%. On 435dp that is 135dp and 100dp each. Date
                // is start-aligned and the numeric headings are end-aligned.
                TableHeaderText(
                    "Date",
                    Modifier.weight(1.35f),
                    textAlign = TextAlign.Start
                )
                // Amount, Paid and Due have equal weight, so their columns are the same width.
                TableHeaderText(
                    "Amount",
                    Modifier.weight(1f),
                    textAlign = TextAlign.End
                )
                TableHeaderText(
                    "Paid",
                    Modifier.weight(1f),
                    textAlign = TextAlign.End
                )
                TableHeaderText(
                    "Due",
                    Modifier.weight(1f),
                    textAlign = TextAlign.End
                )
            }
        }
        // These keys carry a prefix so they differ from the schedule rows' keys above.
        val feeRowContent = FeeRowContent(rows, context)
        items(
            count = rows.size,
            key = ItemKeyByIndex({ row -> "due-" + (row as SubscriptionFeeItem).let { it._id ?: it.periodKey ?: "${it.dueDate}-${it.periodNumber}" } }, rows),
            contentType = ItemContentTypeByIndex(NullResultLambda, rows)
        ) { index -> feeRowContent(this, index) }
    }
}

/**
 * Header cells share one grey bold 13sp style, and the caller passes the width and alignment so
 * each header lines up with the cells below it.
 */
@Composable
private fun TableHeaderText(text: String, modifier: Modifier, textAlign: TextAlign) {
    Text(
        text = text,
        modifier = modifier,
        color = ChatBTextGrey,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
        textAlign = textAlign
    )
}

/**
 * Data cells draw dark text in the size and weight the caller gives; with maxLines set, text that
 * doesn't fit ends in an ellipsis.
 */
@Composable
private fun TableCellText(
    text: String,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    fontSize: TextUnit,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE
) {
    Text(
        text = text,
        modifier = modifier,
        color = ChatBTextDark,
        fontWeight = fontWeight,
        fontSize = fontSize,
        textAlign = align,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * A pill with the status capitalised: green for paid, orange for partial, red for anything else.
 */
@Composable
internal fun StatusBadge(status: String, modifier: Modifier = Modifier) {
    val color = when (status.lowercase(Locale.ROOT)) {
        "paid" -> ChatBGreen
        "partial" -> Color(0xFFF57C00)
        else -> ChatBError
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text = status.replaceFirstChar { it.titlecase(Locale.ROOT) },
            modifier = Modifier
                .background(color.copy(alpha = 0.12f), RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}


/**
 * The caller passes its state setters, so this function writes screen state directly from the
 * coroutine it launches in the given scope and returns that job at once without waiting for the
 * result.
 */
private fun loadDetails(
    scope: CoroutineScope,
    repository: FeeCollectionRepository,
    subscriptionId: String,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setPaymentSubscriptionId: (String) -> Unit,
    setStudentName: (String) -> Unit,
    setMemberCode: (String) -> Unit,
    setFeeRows: (List<SubscriptionFeeItem>) -> Unit
): Job {
    return scope.launch {
        // The error is cleared at the start so the when block in the screen shows the spinner
        // rather than the old error during a retry.
        setLoading(true)
        setError(null)
        repository.getSubscriptionDetails(subscriptionId)
            .onSuccess { response ->
                setPaymentSubscriptionId(response.subscription?._id?.trim().orEmpty())
                // Missing or whitespace-only fields become empty strings, which the header and the
                // payment guards treat as unknown.
                setStudentName(response.subscription?.studentId?.name?.trim().orEmpty())
                setMemberCode(response.subscription?.studentId?.memberCode?.trim().orEmpty())
                // Rows are sorted newest due date first. Rows whose date is missing or unparseable
                // score 0 and sink to the bottom, and because the sort is stable, rows with equal
                // scores keep the order the repository gave them.
                setFeeRows(response.payments.orEmpty().sortedWith(DueDateDescendingComparator()))
            }.onFailure {
                // A failure changes only the error, so fields from an earlier successful load are
                // kept, though the error branch hides them.
                setError(it.message ?: "Unable to load fee details.")
            }
        // This runs after either outcome, so the spinner always stops once the call has finished.
        setLoading(false)
    }
}

/**
 * Records a payment against a subscription and updates the Compose state holders the fee screen
 * reads. It sets the submitting flag and clears old messages, then suspends on the repository
 * call. On success it closes the payment sheet, posts a message, reloads the details with the same
 * state holders and, once the table has them, hands over to the caller's onRecordPayment. On
 * failure it shows the error text, and either way it clears the submitting flag at the end.
 */
private suspend fun recordStudentPayment(
    repository: FeeCollectionRepository,
    amount: Double,
    paymentDate: String,
    paymentMethod: String,
    isSubmittingPayment: MutableState<Boolean>,
    paymentErrorMessage: MutableState<String?>,
    paymentSuccessMessage: MutableState<String?>,
    paymentSubscriptionId: MutableState<String>,
    showRecordPaymentSheet: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    subscriptionId: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    studentName: MutableState<String>,
    memberCode: MutableState<String>,
    feeRows: MutableState<List<SubscriptionFeeItem>>,
    onRecordPayment: () -> Unit
) {
    // Set before the suspending call so the UI sees a submission in progress for as long as the
    // request runs.
    isSubmittingPayment.value = true
    // Clearing both messages stops text from an earlier attempt from showing beside this one's
    // result.
    paymentErrorMessage.value = null
    paymentSuccessMessage.value = null

    // The subscription ID sent here comes from paymentSubscriptionId, while the subscriptionId
    // parameter is only passed to loadDetails.
    val result = repository.recordSubscriptionPayment(
        subscriptionId = paymentSubscriptionId.value,
        amount = amount,
        paymentDate = paymentDate,
        paymentMethod = paymentMethod
    )

    result
        .onSuccess { response ->
            showRecordPaymentSheet.value = false
            paymentSuccessMessage.value = "Payment recorded successfully."
            // Gets the same state holders so its results land in the fields the screen already
            // shows.
            loadDetails(
                scope = scope,
                repository = repository,
                subscriptionId = subscriptionId,
                setLoading = { isLoading.value = it },
                setError = { errorMessage.value = it },
                setPaymentSubscriptionId = { paymentSubscriptionId.value = it },
                setStudentName = { studentName.value = it },
                setMemberCode = { memberCode.value = it },
                setFeeRows = { feeRows.value = it }
            ).join()
            onRecordPayment()
        }
        .onFailure { throwable ->
            paymentErrorMessage.value = throwable.message ?: "Unable to record payment."
        }

    // Runs after whichever branch ran, including after loadDetails returns on success.
    isSubmittingPayment.value = false
}

/**
 * Whole amounts drop the decimals and fractional ones keep two places, both after the currency
 * sign in the escape: 1500.0 becomes that sign plus 1500, and 1500.5 becomes that sign plus
 * 1500.50. Locale.US keeps a dot as the decimal separator whatever the device locale is.
 */
internal fun formatMoney(amount: Double): String {
    return if (amount % 1.0 == 0.0) {
        "\u20B9${amount.toLong()}"
    } else {
        "\u20B9" + String.format(Locale.US, "%.2f", amount)
    }
}

/**
 * An ISO-8601 timestamp with an offset is shown as day-month-year. Text that fails to parse, such
 * as a date with no time or offset, is shown as its first ten characters, and null or blank shows
 * as "-".
 */
internal fun formatFeeDate(value: String?): String {
    if (value.isNullOrBlank()) return "-"
    return try {
        OffsetDateTime.parse(value).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
    } catch (e: Exception) {
        value.take(10)
    }
}

/**
 * This returns epoch milliseconds for sorting only. Missing or unparseable values return 0 rather
 * than throwing, so one bad date never stops the list from loading.
 */
private fun parseDateForSorting(value: String?): Long {
    if (value.isNullOrBlank()) return 0L
    return try {
        OffsetDateTime.parse(value).toInstant().toEpochMilli()
    } catch (e: Exception) {
        0L
    }
}

/**
 * Orders fee items by due date, newest first, using parseDateForSorting for each item's date.
 */
private class DueDateDescendingComparator : Comparator<SubscriptionFeeItem> {
    override fun compare(o1: SubscriptionFeeItem, o2: SubscriptionFeeItem): Int {
        val left = parseDateForSorting(o1.dueDate)
        val right = parseDateForSorting(o2.dueDate)
        // Swapping the arguments reverses the order, so 2024-05-01 sorts before 2024-03-01, and
        // any null parse result, which compareValues counts as smallest, goes last.
        return compareValues(right, left)
    }
}
