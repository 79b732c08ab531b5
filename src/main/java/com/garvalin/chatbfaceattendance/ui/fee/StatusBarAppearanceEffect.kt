/*
 * Restores light status bar and navigation bar appearance on the window when the owning disposable
 * effect leaves composition.
 */
package com.garvalin.chatbfaceattendance.ui.fee

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class StatusBarAppearanceEffect(
    private val window: android.view.Window?
) : DisposableEffectResult {
    override fun dispose() {
        // With no window there is nothing to restore, so dispose does nothing.
        window ?: return
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }
}
