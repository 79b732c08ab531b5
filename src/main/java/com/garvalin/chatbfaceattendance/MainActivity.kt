/*
 * Prepares the app's single activity and hands it to Compose. It installs the splash screen, calls
 * OpenCvManager.initialize, makes both system bars transparent edge-to-edge, and then sets App as
 * the content.
 */
package com.garvalin.chatbfaceattendance

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.garvalin.chatbfaceattendance.face.OpenCvManager

/** Single-activity host for the Compose app. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be installed before super.onCreate().
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // This call returns before setContent runs, so it has finished before App is first
        // composed.
        OpenCvManager.initialize()

        // Both bars use the light style, with transparent scrims in every case, so the Compose
        // content draws behind the status and navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
        )
        setContent { App() }
    }
}
