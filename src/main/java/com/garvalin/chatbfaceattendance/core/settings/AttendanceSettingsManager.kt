/*
 * Supplies a Preferences DataStore stored under "attendance_settings" and parses stored
 * comma-separated ids, e.g. " a, ,b,a" becomes {a, b} and null becomes an empty set.
 */
package com.garvalin.chatbfaceattendance.core.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level so every Context shares a single DataStore for this name.
 */
internal val Context.attendanceSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "attendance_settings")

/** Parses a comma-separated id list, trimming entries and dropping blank ones. */
internal fun String?.toIdSet(): Set<String> = (this ?: "")
    .split(',')
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .toSet()
