/*
 * Undoes keep-screen-on and bar styling when the owning Compose effect is disposed; a null window
 * makes dispose do nothing.
 */
package com.garvalin.chatbfaceattendance.ui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class WindowStatusBarRestorer(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (window != null) {
            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            // Light bar appearance means dark icons; both flags are set to true outright, not
            // restored to any earlier values.
            insetsController.isAppearanceLightStatusBars = true
            insetsController.isAppearanceLightNavigationBars = true
        }
    }
}
