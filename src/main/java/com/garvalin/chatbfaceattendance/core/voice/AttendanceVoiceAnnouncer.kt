/*
 * Speaks attendance results and fee alerts in English through Android TextToSpeech. The engine
 * starts asynchronously, so until its init callback confirms success and English support, every
 * message is held in pendingMessages and then replayed in order. The public speak call cuts off
 * current speech, while fee alerts wait behind it. After shutdown, later messages are buffered
 * again instead of spoken.
 */
package com.garvalin.chatbfaceattendance.core.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

class AttendanceVoiceAnnouncer(context: Context) {

    private var textToSpeech: TextToSpeech? = null
    /**
     * Set only by the init callback, and left false when English data is missing or unsupported,
     * which keeps messages buffered.
     */
    private var isReady: Boolean = false
    private val pendingMessages = mutableListOf<String>()

    init {
        textToSpeech = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val languageResult = textToSpeech?.setLanguage(Locale.ENGLISH)
                val languageSupported =
                    languageResult != TextToSpeech.LANG_MISSING_DATA &&
                            languageResult != TextToSpeech.LANG_NOT_SUPPORTED

                isReady = languageSupported

                if (isReady) {
                    textToSpeech?.setSpeechRate(0.95f)
                    textToSpeech?.setPitch(1.0f)

                    // Flush messages queued before the engine was ready
                    pendingMessages.toList().forEach { message ->
                        speakInternal(message, TextToSpeech.QUEUE_ADD)
                    }
                    // The buffer is emptied after replay so no message is spoken twice.
                    pendingMessages.clear()
                } else {
                    Log.w(TAG, "English TTS language not supported")
                }
            } else {
                Log.e(TAG, "TextToSpeech initialization failed")
            }
        }
    }

    fun speakCheckIn(userName: String) {
        speak("$userName, check-in")
    }

    fun speakCheckOut(userName: String) {
        speak("$userName, check-out")
    }

    fun speakAlreadyRecorded(userName: String) {
        speak("$userName, already recorded")
    }

    fun speakCompleted(userName: String) {
        speak("$userName, attendance completed")
    }

    fun speakError(userName: String) {
        speak("$userName, attendance could not be recorded")
    }

    /**
     * Speaks fee due alert, queued after any current speech.
     */
    fun speakFeePending(dueAmount: Double) {
        // A zero or negative due amount produces no speech.
        if (dueAmount <= 0.0) return
        // Whole amounts drop their decimals, so 500.0 is spoken as "500" and 250.5 as "250.50";
        // Locale.US keeps a dot as the separator.
        val amountSpoken = if (dueAmount % 1.0 == 0.0) {
            dueAmount.toLong().toString()
        } else {
            String.format(Locale.US, "%.2f", dueAmount)
        }
        speak("Fee pending. $amountSpoken rupees.", TextToSpeech.QUEUE_ADD)
    }

    fun speak(message: String) {
        speak(message, TextToSpeech.QUEUE_FLUSH)
    }

    private fun speak(message: String, queueMode: Int) {
        if (message.isBlank()) return

        // Buffered messages lose their queue mode and are replayed later with QUEUE_ADD.
        if (!isReady) {
            pendingMessages.add(message)
            return
        }

        speakInternal(message, queueMode)
    }

    private fun speakInternal(message: String, queueMode: Int) {
        Log.d(TAG, "Speaking: $message")

        // No extra parameters are passed, and the current millisecond time forms the utterance ID.
        textToSpeech?.speak(
            message,
            queueMode,
            null,
            "attendance_${System.currentTimeMillis()}"
        )
    }

    fun shutdown() {
        pendingMessages.clear()
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        // With the engine null and isReady false, speakInternal is no longer reached.
        textToSpeech = null
        isReady = false
    }

    companion object {
        private const val TAG = "AttendanceVoice"
    }
}
