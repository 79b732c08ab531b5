/*
 * Mirrors each emitted AttendanceSettings into a shared AtomicInteger, so the latest detection
 * delay in seconds can be read without suspending.
 */
package com.garvalin.chatbfaceattendance.ui

import com.garvalin.chatbfaceattendance.core.settings.AttendanceSettings

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.FlowCollector

internal class DetectionDelayCollector(
    private val detectionDelaySeconds: AtomicInteger,
) : FlowCollector<AttendanceSettings> {
    override suspend fun emit(value: AttendanceSettings) {
        detectionDelaySeconds.set(value.detectionDelaySeconds)
    }
}
