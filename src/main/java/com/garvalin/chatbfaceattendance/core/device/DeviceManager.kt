/*
 * Keeps a per-install identifier in the chatb_device preferences DataStore. When no non-blank
 * value is stored, getDeviceId writes a random UUID inside an edit that only fills an empty slot,
 * then reads the stored value back. getDisplayDeviceId shortens that value into a label.
 */
package com.garvalin.chatbfaceattendance.core.device

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import java.util.UUID

/** File-level DataStore delegate holding the device id. */
internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "chatb_device",
)

/**
 * Generates and persists a stable per-install device id.
 *
 * On first launch we mint a [UUID] and write it to a small DataStore
 * file; subsequent launches read it back.
 *
 * [getDisplayDeviceId] returns the short human-friendly form
 * (`FACE-XXXXXXXX`).
 */
class DeviceManager(context: Context) {
    private val appContext: Context = context.applicationContext

    /** Returns the persisted device id, generating + saving a new UUID on first call. */
    suspend fun getDeviceId(): String {
        val current = appContext.deviceDataStore.data.first()[KEY_DEVICE_ID]
        if (!current.isNullOrBlank()) return current

        // Generate and persist; if another coroutine raced us, the
        // freshly-edited preferences will return their value and we
        // discard our generated UUID.
        val generated = UUID.randomUUID().toString()
        appContext.deviceDataStore.edit { prefs ->
            if (prefs[KEY_DEVICE_ID].isNullOrBlank()) {
                prefs[KEY_DEVICE_ID] = generated
            }
        }
        return appContext.deviceDataStore.data.first()[KEY_DEVICE_ID] ?: generated
    }

    /** Display format: `FACE-XXXXXXXX` (uppercase first 8 chars of the UUID). */
    suspend fun getDisplayDeviceId(): String {
        val rawId = getDeviceId()
        // For example, 3f2a9c1e-7b4d-... loses its hyphens and keeps 3f2a9c1e, which becomes
        // FACE-3F2A9C1E. An id shorter than 8 characters without hyphens gives a shorter suffix.
        val trimmed = rawId.replace("-", "").take(8).uppercase()
        return "FACE-$trimmed"
    }

    companion object {
        /**
         * Renaming this key would lose the stored id, and every install would then be given a new
         * one.
         */
        private val KEY_DEVICE_ID: Preferences.Key<String> = stringPreferencesKey("device_id")
    }
}
