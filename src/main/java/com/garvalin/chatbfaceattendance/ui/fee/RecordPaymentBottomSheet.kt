/*
 * The sheet the fee details screen opens to record an offline payment: a method chosen from
 * chips, a payment date (today's, editable, as YYYY-MM-DD) and an amount. Save hands the three to
 * the caller as entered and the repository checks them, so an amount that is not a number goes on
 * as 0 and is refused there.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import java.time.LocalDate

/**
 * The caller controls only isSubmitting. While it is true, the chips, both fields and the button
 * are all disabled, so a second Save cannot start during a save. Method, date and amount are draft
 * state kept inside the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordPaymentBottomSheet(
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (paymentMethod: String, paymentDate: String, amount: Double) -> Unit
) {
    // Starts on "Cash", which is also the first chip's label. A chip is selected only when its
    // label equals this string, so a default missing from the chip list would leave no chip
    // selected.
    var paymentMethod by remember { mutableStateOf("Cash") }
    // LocalDate.toString gives the ISO form, which matches the field's YYYY-MM-DD label. Because
    // it is remembered, the date is taken when the sheet first composes and does not move on if
    // the sheet stays open past midnight.
    var paymentDate by remember { mutableStateOf(LocalDate.now().toString()) }
    // The amount is kept as raw text so partial input such as "12." can be typed. It becomes a
    // number only when Save is pressed.
    var amountText by remember { mutableStateOf("") }

    // Once the caller removes the sheet from composition, the remembered draft is gone. The next
    // opening starts again from Cash, today's date and an empty amount.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Record Payment", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = ChatBTextDark)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a chip stores that chip's label, so exactly one chip is selected at a
                // time. The label string itself is what onSubmit receives.
                listOf("Cash", "UPI", "Card").forEach { method ->
                    FilterChip(selected = paymentMethod == method, onClick = { paymentMethod = method }, label = { Text(method) }, enabled = !isSubmitting)
                }
            }
            OutlinedTextField(value = paymentDate, onValueChange = { paymentDate = it }, modifier = Modifier.fillMaxWidth(), enabled = !isSubmitting, label = { Text("Payment Date (YYYY-MM-DD)") }, singleLine = true)
            // The decimal keyboard only suggests digits, and pasted text can still be anything.
            // The "₹ " prefix is shown beside the field but is never part of amountText.
            OutlinedTextField(value = amountText, onValueChange = { amountText = it }, modifier = Modifier.fillMaxWidth(), enabled = !isSubmitting, label = { Text("Amount") }, prefix = { Text("₹ ") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            // The amount is trimmed, then parsed. For example, " 250.5 " gives 250.5, while "" or
            // "1,000" gives 0.0. Pressing Save does not close the sheet.
            Button(
                onClick = { onSubmit(paymentMethod, paymentDate, amountText.trim().toDoubleOrNull() ?: 0.0) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ChatBGreen, contentColor = Color.White)
            ) {
                // While saving, a 22 dp spinner replaces the label inside the fixed 52 dp button,
                // so the sheet's layout does not shift.
                if (isSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Save Payment", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
