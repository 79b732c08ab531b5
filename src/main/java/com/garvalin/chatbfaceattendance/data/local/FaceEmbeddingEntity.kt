/*
 * Describes one stored face sample for a student and pose as a Room row.
 */
package com.garvalin.chatbfaceattendance.data.local

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.ForeignKey
import androidx.room3.Index
import androidx.room3.PrimaryKey

/**
 * The embedding is stored as a BLOB and stays null until computed. Until then qualityScore stays
 * 0.
 */
@Entity(
    tableName = "face_embeddings",
    foreignKeys = [ForeignKey(StudentEntity::class, ["studentId"], ["studentId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("studentId"), Index("studentId", "pose", unique = true)]
)
data class FaceEmbeddingEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "studentId") val studentId: String,
    @ColumnInfo(name = "pose") val pose: String,
    @ColumnInfo(name = "imagePath") val imagePath: String,
    @ColumnInfo(name = "embedding", typeAffinity = ColumnInfo.BLOB) val embedding: ByteArray? = null,
    @ColumnInfo(name = "qualityScore") val qualityScore: Float = 0f,
    @ColumnInfo(name = "createdAt") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updatedAt") val updatedAt: Long = System.currentTimeMillis()
)
