/*
 * Ties the voice announcer's lifetime to a Compose effect, shutting it down once the effect leaves
 * composition.
 */
package com.garvalin.chatbfaceattendance.ui

import androidx.compose.runtime.DisposableEffectResult

import com.garvalin.chatbfaceattendance.core.voice.AttendanceVoiceAnnouncer

class VoiceAnnouncerDisposable(
    private val voiceAnnouncer: AttendanceVoiceAnnouncer,
) : DisposableEffectResult {
    override fun dispose() {
        voiceAnnouncer.shutdown()
    }
}
