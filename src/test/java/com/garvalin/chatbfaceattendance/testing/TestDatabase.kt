package com.garvalin.chatbfaceattendance.testing

import com.garvalin.chatbfaceattendance.data.local.AppDatabase
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider

/**
 * Test helper: DatabaseProvider keeps one database for the whole process, while Robolectric gives
 * every test a new data directory. reset() closes and forgets the kept database, so the next
 * DatabaseProvider.getDatabase opens a new file for the running test. Call it in @Before.
 */
object TestDatabase {
    fun reset() {
        val field = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(DatabaseProvider) as AppDatabase?)?.close()
        field.set(DatabaseProvider, null)
    }
}
