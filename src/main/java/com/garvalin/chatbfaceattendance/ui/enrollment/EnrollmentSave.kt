/*
 * Saves a three-angle face enrollment in a safe order. It first writes the student row with
 * faceRegistered false, then stores the front, left and right embeddings. Next it checks that the
 * store holds at least three for the student, and only then marks the student enrolled and prunes
 * other images. If any step fails or throws, the student stays recorded as not enrolled, never as
 * enrolled without embeddings.
 */
package com.garvalin.chatbfaceattendance.ui.enrollment

import android.content.Context
import android.util.Log
import com.garvalin.chatbfaceattendance.data.local.DatabaseProvider
import com.garvalin.chatbfaceattendance.data.local.FaceEmbeddingDao
import com.garvalin.chatbfaceattendance.data.local.FaceEmbeddingEntity
import com.garvalin.chatbfaceattendance.data.local.StudentDao
import com.garvalin.chatbfaceattendance.data.local.StudentEntity
import com.garvalin.chatbfaceattendance.face.EnrollmentEmbeddingResult

suspend fun saveEnrollment(
    studentDao: StudentDao,
    studentId: String,
    studentName: String,
    frontCapture: EnrollmentCapture,
    frontResult: EnrollmentEmbeddingResult,
    leftCapture: EnrollmentCapture,
    leftResult: EnrollmentEmbeddingResult,
    rightCapture: EnrollmentCapture,
    rightResult: EnrollmentEmbeddingResult,
    faceEmbeddingDao: FaceEmbeddingDao,
    context: Context
) {

    val existingStudent =
        studentDao.getStudentById(studentId)
    val now = System.currentTimeMillis()

    // An existing student keeps its role, status and createdAt; a new one gets role STUDENT, an
    // empty status, and createdAt equal to now.
    val studentEntity = existingStudent ?: StudentEntity(
        studentId = studentId,
        name = studentName,
        role = "STUDENT",
        accountStatus = "",
        faceRegistered = false,
        faceImagePath = null,
        createdAt = now,
        updatedAt = now
    )

    // The first save records the front image path but keeps faceRegistered false, even for a student
    // previously enrolled.
    val studentWithFrontPath = studentEntity.copy(
        name = studentName,
        faceRegistered = false,
        faceImagePath = frontCapture.imagePath,
        updatedAt = now
    )

    studentDao.saveStudent(studentWithFrontPath)

    // Each angle becomes one row tagged FRONT, LEFT or RIGHT with its own image path and quality
    // score, all sharing the same timestamp.
    val embeddings = listOf(
        FaceEmbeddingEntity(
            studentId = studentId,
            pose = "FRONT",
            imagePath = frontCapture.imagePath,
            embedding = frontResult.embedding,
            qualityScore = frontResult.qualityScore,
            createdAt = now,
            updatedAt = now
        ),
        FaceEmbeddingEntity(
            studentId = studentId,
            pose = "LEFT",
            imagePath = leftCapture.imagePath,
            embedding = leftResult.embedding,
            qualityScore = leftResult.qualityScore,
            createdAt = now,
            updatedAt = now
        ),
        FaceEmbeddingEntity(
            studentId = studentId,
            pose = "RIGHT",
            imagePath = rightCapture.imagePath,
            embedding = rightResult.embedding,
            qualityScore = rightResult.qualityScore,
            createdAt = now,
            updatedAt = now
        )
    )
    faceEmbeddingDao.saveSamples(embeddings)

    // The count covers every stored row for this student, not just this batch; for example, a
    // count of 2 throws here and leaves faceRegistered false.
    val count = faceEmbeddingDao.getEmbeddingCount(studentId)
    Log.d("EnrollmentSave", "Embedding count = $count")
    if (count < 3) {
        throw IllegalStateException("Expected 3 embeddings but found $count")
    }

    // Copies studentEntity again, not the saved copy, with the same name and front path,
    // faceRegistered true and a fresh updatedAt.
    val completeStudent = studentEntity.copy(
        name = studentName,
        faceRegistered = true,
        faceImagePath = frontCapture.imagePath,
        updatedAt = System.currentTimeMillis()
    )
    studentDao.saveStudent(completeStudent)
    // Runs only after the enrolled flag is saved, with this enrollment's three image paths passed
    // as the ones to keep.
    cleanupOldEnrollmentImages(
        context = context,
        studentId = studentId,
        keepPaths = setOf(
            frontCapture.imagePath,
            leftCapture.imagePath,
            rightCapture.imagePath
        )
    )
}

/**
 * Records the front capture as the student's picture as soon as it is taken, so the user list shows
 * it; saveEnrollment records it again with the three poses. A student with no row is left alone.
 */
suspend fun saveStudentImage(
    imagePath: String,
    context: Context,
    studentId: String
) {
    val studentDao = DatabaseProvider.getDatabase(context).studentDao()
    val student = studentDao.getStudentById(studentId) ?: return
    studentDao.saveStudent(
        student.copy(faceImagePath = imagePath, updatedAt = System.currentTimeMillis())
    )
}
