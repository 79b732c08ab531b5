/*
 * Checks the HTTP client's token renewal against a StandInBackend whose tokens live one second.
 * After signing in and sleeping past expiry, a getStaffBranches call through ImportUsersApiClient
 * must still succeed with 2 branches. The stored session must be replaced by one that differs only
 * in its token. With a token the backend does not know, renewal is refused and the caller receives
 * the 401 response.
 */
package com.garvalin.chatbfaceattendance.data.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.data.network.importusers.ImportUsersApiClient
import com.garvalin.chatbfaceattendance.testing.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkModuleTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun anExpiredTokenIsRenewedAndARefusedRenewalReachesTheCaller() = runBlocking {
        val backend = StandInBackend.start(tokenTtlSeconds = 1)
        try {
            val session = StandInBackend.signIn(context)
            // 1500 ms sleeps past the one-second lifetime, so the stored token has expired before
            // the call.
            Thread.sleep(1500)
            // The blank Authorization header gets the stored, now expired, token.
            val api = ImportUsersApiClient.getApi(context)
            assertEquals(2, api.getStaffBranches(accountTypeId = session.accountTypeId).body()?.branches?.size)
            val renewed = SecureSessionManager(context).getSession()!!
            assertNotEquals(session.token, renewed.token)
            // Copying the old session with the new token must equal what was stored, so renewal
            // changes nothing else.
            assertEquals(session.copy(token = renewed.token), renewed)

            SecureSessionManager(context).saveSession(renewed.copy(token = "unknown"))
            // The refusal comes back as an HTTP 401 response code on the result, not as a thrown
            // exception.
            assertEquals(401, api.getStaffBranches(accountTypeId = session.accountTypeId).code())
        } finally {
            backend.stop()
        }
    }
}
