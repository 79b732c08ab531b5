/*
 * Signs a user in with a phone number or email and a password through AuthRepository.login, which
 * stores the session on success. A failure, blank fields included, shows the repository's message
 * under the fields and the screen stays.
 */
package com.garvalin.chatbfaceattendance.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvalin.chatbfaceattendance.R
import com.garvalin.chatbfaceattendance.data.repository.AuthRepository
import com.garvalin.chatbfaceattendance.ui.theme.ChatBBackground
import com.garvalin.chatbfaceattendance.ui.theme.ChatBError
import com.garvalin.chatbfaceattendance.ui.theme.ChatBGreen
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextDark
import com.garvalin.chatbfaceattendance.ui.theme.ChatBTextGrey
import kotlinx.coroutines.launch

/**
 * The repository comes from the caller. The screen holds only the field text, the loading flag and
 * the error message, and it leaves only by calling onLoginSuccess.
 */
@Composable
fun LoginScreen(repository: AuthRepository, onLoginSuccess: () -> Unit) {
    // The scope is tied to this composable. If the screen leaves composition while a login is
    // running, the launched coroutine is cancelled.
    val scope = rememberCoroutineScope()
    // The field text is held with plain remember. It is lost if the activity is recreated, for
    // example on rotation.
    val loginId = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // One flag drives three things: it disables both fields, disables the button and swaps the
    // label for a spinner. Because the button is disabled, a second tap cannot launch a parallel
    // login.
    val loading = remember { mutableStateOf(false) }
    // null means no message is shown. Any non-null value is drawn in red under the password field.
    val error = remember { mutableStateOf<String?>(null) }

    // imePadding together with verticalScroll lets the fields be scrolled above the on-screen
    // keyboard. The padding comes after verticalScroll, so the 24 dp inset scrolls with the
    // content.
    Column(
        Modifier.fillMaxSize().background(ChatBBackground).statusBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(32.dp))
        Image(painterResource(R.drawable.faceapp_logo), contentDescription = "Logo", modifier = Modifier.size(96.dp))
        Spacer(Modifier.height(16.dp))
        Text("Sign in", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = ChatBTextDark)
        Text("Use your institute account", fontSize = 14.sp, color = ChatBTextGrey)
        Spacer(Modifier.height(24.dp))
        Card(Modifier.fillMaxWidth(), RoundedCornerShape(18.dp), CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.padding(18.dp)) {
                // The text is passed to the repository exactly as typed, with no trimming here.
                // The email keyboard is only a hint, so a phone number can be entered just as
                // well.
                OutlinedTextField(
                    value = loginId.value,
                    onValueChange = { loginId.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value,
                    label = { Text("Phone or Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                Spacer(Modifier.height(12.dp))
                // PasswordVisualTransformation only masks what is displayed. password.value still
                // holds the plain text that is sent to login.
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value,
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
                // The spacer and message exist only while an error is set. When they appear, they
                // push the button down by their height.
                error.value?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = ChatBError, fontSize = 14.sp)
                }
                Spacer(Modifier.height(18.dp))
                Button(
                    onClick = {
                        scope.launch {
                            // Clearing the error at the start makes the previous message disappear
                            // as soon as a retry begins.
                            loading.value = true
                            error.value = null
                            // On success, onLoginSuccess runs before loading is cleared, so the
                            // spinner stays until navigation takes over. On failure, the
                            // exception's message is shown, or "Login failed" when the exception
                            // has none.
                            repository.login(loginId.value, password.value)
                                .onSuccess { onLoginSuccess() }
                                .onFailure { error.value = it.message ?: "Login failed" }
                            // This runs after either outcome and enables the fields and button
                            // again, so the user can correct the input and retry.
                            loading.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !loading.value,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ChatBGreen, contentColor = Color.White)
                ) {
                    // The spinner is 22 dp inside the 50 dp button, so the button keeps its size
                    // while waiting.
                    if (loading.value) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Login", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
