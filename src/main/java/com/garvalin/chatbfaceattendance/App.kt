/*
 * The app's root composable, set as MainActivity's content: ChatBRoot inside the app's theme.
 */
package com.garvalin.chatbfaceattendance

import androidx.compose.runtime.Composable
import com.garvalin.chatbfaceattendance.navigation.ChatBRoot
import com.garvalin.chatbfaceattendance.ui.theme.ChatBFaceAttendanceTheme

@Composable
fun App() {
    ChatBFaceAttendanceTheme {
        ChatBRoot()
    }
}
