/*
 * Carries one branch record, and any of its fields may be null.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class ImportBranch(
    val _id: String?,
    val name: String?,
    val code: String?,
    val isActive: Boolean?
)
