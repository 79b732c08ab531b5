/*
 * Tests AuthRepository.login against a StandInBackend started before and stopped after each test.
 * A successful login returns a session and stores it where a separate SecureSessionManager finds
 * it. A wrong password returns a failed Result that carries the server's message and leaves no
 * session stored.
 */
package com.garvalin.chatbfaceattendance.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.testing.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var backend: StandInBackend

    @Before
    fun startBackend() {
        backend = StandInBackend.start()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun loginStoresTheSessionThatANewManagerFinds() = runBlocking {
        // The identifier goes in with surrounding spaces; the returned session must hold it
        // trimmed.
        val session = AuthRepository(SecureSessionManager(context))
            .login(" admin@example.com ", "admin123").getOrThrow()
        assertEquals("acct_sunrise", session.accountTypeId)
        assertEquals("admin@example.com", session.loginIdentifier)
        // A fresh manager reads back an equal session, so login persisted it rather than only
        // returning it.
        assertEquals(session, SecureSessionManager(context).getSession())
    }

    @Test
    fun wrongPasswordReturnsTheServerMessageAndStoresNothing() = runBlocking {
        // The store is cleared first so that a session left by the other test cannot make the null
        // check below fail.
        SecureSessionManager(context).clearSession()
        val result = AuthRepository(SecureSessionManager(context)).login("9000000001", "admin124")
        // The failure's message must contain the server's refusal text.
        assertTrue(result.exceptionOrNull()?.message.orEmpty().contains("Invalid phone/email or password"))
        assertNull(SecureSessionManager(context).getSession())
    }
}
