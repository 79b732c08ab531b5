/*
 * Checks that EnrollmentEmbeddingProcessor turns a picture with one face into a 512-value
 * embedding and gives null for a blank picture. Both checks run under Robolectric with native
 * graphics, after OpenCvManager.initialize has reported success.
 */
package com.garvalin.chatbfaceattendance.face

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EnrollmentEmbeddingProcessorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aPictureWithOneFaceGivesAnEmbeddingAndOneWithoutGivesNull() = runBlocking {
        assertTrue(OpenCvManager.initialize())
        assertEquals(512, EnrollmentEmbeddingProcessor.process(context, face("a_front"))?.embedding?.size)
        assertNull(EnrollmentEmbeddingProcessor.process(context, face("blank")))
    }

    /**
     * Resolves a PNG under /faces on the test classpath to a file path; the !! fails the test at
     * once if the resource is absent.
     */
    private fun face(name: String) = javaClass.getResource("/faces/$name.png")!!.path
}
