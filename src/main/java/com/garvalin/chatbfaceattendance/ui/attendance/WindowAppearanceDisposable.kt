/*
 * When the owning effect leaves composition, dispose sets the window's system bars to light
 * appearance. A null window is skipped, so nothing changes then.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/**
 * DisposableEffect 释放器：把状态栏 / 导航栏设为浅色外观（深色图标）。
 */
class WindowAppearanceDisposable(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        if (window != null) {
            WindowInsetsControllerCompat(window, window.decorView).apply {
                isAppearanceLightStatusBars = true
                isAppearanceLightNavigationBars = true
            }
        }
    }
}
