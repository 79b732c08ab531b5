/*
 * On dispose, sets the window's status and navigation bars back to light appearance, so their
 * icons draw dark again.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class StatusBarAppearanceReset(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        // A null window leaves the bars unchanged.
        if (window == null) return
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }
}
