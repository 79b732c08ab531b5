/*
 * Chooses the app's top-level screen: a splash while a stored session is checked, then either
 * login or the main attendance app. The database, session manager and auth repository are created
 * once and shared, with the repository built on the session manager. Two state values drive the
 * choice, and login success or logout flips the authentication flag to swap screens.
 */
package com.garvalin.chatbfaceattendance.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.repository.AuthRepository
import com.garvalin.chatbfaceattendance.ui.login.LoginScreen
import com.garvalin.chatbfaceattendance.ui.splash.SplashScreen
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ChatBRoot() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val appContext = context.applicationContext

    val database = remember { DatabaseProvider.getDatabase(appContext) }
    val sessionManager = remember { SecureSessionManager(appContext) }
    val authRepository = remember { AuthRepository(sessionManager) }

    // isAuthenticated stays null until the stored session has been read.
    var isSplashVisible by remember { mutableStateOf(true) }
    var isAuthenticated by remember { mutableStateOf<Boolean?>(null) }

    LaunchedEffect(Unit) {
        // The splash stays up for a minimum time while the saved session is read in parallel.
        val splash = async { delay(2200) }
        val session = async { sessionManager.getSession() }
        // Both coroutines start before either is awaited. A 300 ms session read still gives a
        // splash of about 2200 ms, while a 3000 ms read keeps it up for about 3000 ms.
        val savedSession = session.await()
        // A saved session with a blank token counts as signed out.
        isAuthenticated = savedSession != null && savedSession.token.isNotBlank()
        splash.await()
        isSplashVisible = false
    }

    if (isSplashVisible) {
        SplashScreen(onFinished = {})
        // Returning here skips the branch below until the splash flag clears.
        return
    }

    when (isAuthenticated) {
        null -> SplashScreen(onFinished = {})
        false -> LoginScreen(
            repository = authRepository,
            onLoginSuccess = { isAuthenticated = true }
        )
        true -> ChatBFaceAttendanceApp(
            database = database,
            authRepository = authRepository,
            onLogout = {
                scope.launch {
                    // The session is cleared before the flag flips, so the login screen appears
                    // only once the stored session is gone.
                    sessionManager.clearSession()
                    isAuthenticated = false
                }
            }
        )
    }
}
