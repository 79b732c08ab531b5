/*
 * Describes one stored face sample for a student and pose as a Room row.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room.ColumnInfo
import androidx.room.PrimaryKey

/**
 * The embedding is stored as a BLOB and stays null until computed. Until then qualityScore stays
 * 0.
 */
data class FaceEmbeddingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "student_id") val studentId: String,
    @ColumnInfo(name = "pose") val pose: String,
    @ColumnInfo(name = "image_path") val imagePath: String,
    @ColumnInfo(name = "embedding", typeAffinity = ColumnInfo.BLOB) val embedding: ByteArray? = null,
    @ColumnInfo(name = "quality_score") val qualityScore: Float = 0f,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis()
)
