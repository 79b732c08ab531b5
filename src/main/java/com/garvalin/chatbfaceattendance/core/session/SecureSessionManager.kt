/*
 * Keeps the signed-in session in the "chatb_session" preferences DataStore as one JSON string, so
 * every instance reads the same session and a restart of the app finds it.
 */
package com.garvalin.chatbfaceattendance.core.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import kotlinx.coroutines.flow.first

/**
 * Declared once at top level so every Context shares a single DataStore for this name.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "chatb_session")

class SecureSessionManager(context: Context) {
    private val appContext: Context = context.applicationContext

    suspend fun getSession(): SessionData? {
        val json = appContext.sessionDataStore.data.first()[KEY_SESSION] ?: return null
        return Gson().fromJson(json, SessionData::class.java)
    }

    suspend fun saveSession(session: SessionData) {
        appContext.sessionDataStore.edit { it[KEY_SESSION] = Gson().toJson(session) }
    }

    suspend fun clearSession() {
        appContext.sessionDataStore.edit { it.remove(KEY_SESSION) }
    }

    companion object {
        private val KEY_SESSION: Preferences.Key<String> = stringPreferencesKey("session")
    }
}
