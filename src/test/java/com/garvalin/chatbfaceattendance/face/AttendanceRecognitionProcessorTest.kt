/*
 * Runs face recognition end to end on PNG test resources. It initialises OpenCV and enrolls one
 * student by embedding a front picture through EnrollmentEmbeddingProcessor and saving it as a
 * FRONT sample. AttendanceRecognitionProcessor is then given another picture of the same face and
 * a picture of a different face. Each picture must yield exactly one face result: the first maps
 * to the enrolled student with recognized true, the second has a null student id and recognized
 * false.
 */
package com.garvalin.chatbfaceattendance.face

import android.content.Context
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.local.FaceEmbeddingEntity
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.testing.TestDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttendanceRecognitionProcessorTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun forgetEarlierDatabase() = TestDatabase.reset()

    @Test
    fun anEnrolledStudentIsRecognisedOnAnotherPictureAndAnotherFaceIsUnknown() = runBlocking {
        // OpenCV must load before any processing runs; the test stops here if initialize reports
        // failure.
        assertTrue(OpenCvManager.initialize())
        val db = DatabaseProvider.getDatabase(context)
        db.studentDao().saveStudent(StudentEntity("s1", "Asha", memberCode = "M1"))
        // The !! fails the test if enrollment finds no usable face in the picture.
        val front = EnrollmentEmbeddingProcessor.process(context, face("a_front"))!!
        db.faceEmbeddingDao().saveSamples(
            listOf(FaceEmbeddingEntity(studentId = "s1", pose = "FRONT", imagePath = face("a_front"), embedding = front.embedding))
        )
        // The processor is built after the sample is saved, over the same database.
        val processor = AttendanceRecognitionProcessor(context, db)

        // single() also asserts that exactly one face was found in the picture.
        val same = processor.processMultipleFaces(BitmapFactory.decodeFile(face("a_front2"))).single()
        assertEquals(listOf("s1", "Asha", "M1", true), listOf(same.studentId, same.studentName, same.memberCode, same.recognized))
        val other = processor.processMultipleFaces(BitmapFactory.decodeFile(face("b_front"))).single()
        assertEquals(listOf(null, false), listOf(other.studentId, other.recognized))
    }

    /**
     * Resolves a classpath resource to a file path, because both the enrollment call and
     * decodeFile take paths. The !! fails the test if the resource is missing.
     */
    private fun face(name: String) = javaClass.getResource("/faces/$name.png")!!.path
}
