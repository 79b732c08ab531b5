/*
 * Declares the Room database over the student, attendance, face-embedding and pending-fee tables
 * and exposes one DAO per table, whose implementations Room generates from the annotated
 * interfaces.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.Database
import androidx.room3.RoomDatabase

import com.garvalin.chatbfaceattendance.data.local.dao.PendingFeeDao
import com.garvalin.chatbfaceattendance.data.local.entity.PendingFeeEntity

/**
 * Room checks the stored schema against this version, so any change to a listed entity's columns
 * needs the number raised.
 */
@Database(
    entities = [
        StudentEntity::class,
        AttendanceEntity::class,
        FaceEmbeddingEntity::class,
        PendingFeeEntity::class
    ],
    version = 11,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun studentDao(): StudentDao
    abstract fun attendanceDao(): AttendanceDao
    abstract fun faceEmbeddingDao(): FaceEmbeddingDao
    abstract fun pendingFeeDao(): PendingFeeDao
}
