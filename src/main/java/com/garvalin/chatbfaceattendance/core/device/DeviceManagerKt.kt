@file:JvmName("DeviceManagerKt")

package com.garvalin.chatbfaceattendance.core.device

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** File-level DataStore delegate holding the device id. */
internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "chatb_device",
)
