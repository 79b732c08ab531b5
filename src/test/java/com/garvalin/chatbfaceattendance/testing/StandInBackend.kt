package com.garvalin.chatbfaceattendance.testing

import android.content.Context
import com.garvalin.chatbfaceattendance.core.session.SecureSessionManager
import com.garvalin.chatbfaceattendance.core.session.SessionData
import com.garvalin.chatbfaceattendance.data.repository.AuthRepository
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/**
 * The stand-in backend (stubs/backend) as a child process on a free port of this machine. start()
 * points every API client at it through the chatb.api.url setting; stop() ends the process and
 * clears the setting. A shutdown hook ends the process too, should a test never reach stop().
 */
class StandInBackend private constructor(private val process: Process, val url: String) {
    private val hook = Thread { process.destroyForcibly() }

    fun stop() {
        System.clearProperty(URL_PROPERTY)
        process.descendants().forEach { it.destroy() }
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        runCatching { Runtime.getRuntime().removeShutdownHook(hook) }
    }

    companion object {
        const val URL_PROPERTY = "chatb.api.url"

        fun start(tokenTtlSeconds: Int = 3600): StandInBackend {
            val root = File(System.getProperty("project.basedir") ?: System.getProperty("user.dir"))
            val process = ProcessBuilder(
                "python3", "stubs/backend/server.py", "--port", "0",
                "--token-ttl", tokenTtlSeconds.toString(), "stubs/backend/seed.json"
            ).directory(root).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // The first stdout line is "listening on http://127.0.0.1:PORT/".
            val url = runCatching { process.inputStream.bufferedReader().readLine() }.getOrNull()
                ?.substringAfter("listening on ", "")?.trim().orEmpty()
            if (!url.startsWith("http")) {
                process.destroyForcibly()
                error("The stand-in backend did not start (python3 stubs/backend/server.py in $root)")
            }
            return StandInBackend(process, url).also { backend ->
                Runtime.getRuntime().addShutdownHook(backend.hook)
                System.setProperty(URL_PROPERTY, url)
            }
        }

        /** Logs the seeded admin in through AuthRepository, which stores the session. */
        fun signIn(context: Context): SessionData = runBlocking {
            AuthRepository(SecureSessionManager(context)).login("9000000001", "admin123").getOrThrow()
        }
    }
}
