/*
 * Records a payment against a subscription and updates the Compose state holders the fee screen
 * reads. It sets the submitting flag and clears old messages, then suspends on the repository
 * call. On success it closes the payment sheet, posts a message and calls loadDetails with the
 * same state holders. On failure it shows the error text, and either way it clears the submitting
 * flag at the end.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import androidx.compose.runtime.MutableState

import com.garvalin.chatbfaceattendance.data.network.importusers.SubscriptionFeeItem
import com.garvalin.chatbfaceattendance.data.repository.FeeCollectionRepository

import kotlinx.coroutines.CoroutineScope

private suspend fun recordStudentPayment(
    repository: FeeCollectionRepository,
    amount: Double,
    paymentDate: String,
    paymentMethod: String,
    isSubmittingPayment: MutableState<Boolean>,
    paymentErrorMessage: MutableState<String?>,
    paymentSuccessMessage: MutableState<String?>,
    paymentSubscriptionId: MutableState<String?>,
    showRecordPaymentSheet: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    subscriptionId: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    studentName: MutableState<String?>,
    memberCode: MutableState<String?>,
    feeRows: MutableState<List<SubscriptionFeeItem>>
) {
    // Set before the suspending call so the UI sees a submission in progress for as long as the
    // request runs.
    isSubmittingPayment.value = true
    // Clearing both messages stops text from an earlier attempt from showing beside this one's
    // result.
    paymentErrorMessage.value = null
    paymentSuccessMessage.value = null

    // The subscription ID sent here comes from paymentSubscriptionId, which may be null, while the
    // subscriptionId parameter is only passed to loadDetails.
    val result = repository.recordSubscriptionPayment(
        subscriptionId = paymentSubscriptionId.value,
        amountPaid = amount,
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
                isLoading = isLoading,
                errorMessage = errorMessage,
                paymentSubscriptionId = paymentSubscriptionId,
                studentName = studentName,
                memberCode = memberCode,
                feeRows = feeRows
            )
        }
        .onFailure { throwable ->
            paymentErrorMessage.value = throwable.message ?: "Unable to record payment."
        }

    // Runs after whichever branch ran, including after loadDetails returns on success.
    isSubmittingPayment.value = false
}
