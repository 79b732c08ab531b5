/*
 * Groups the choices for filtering fee collections; divisions are plain strings, and every list
 * defaults to empty.
 */
package com.garvalin.chatbfaceattendance.data.repository

data class FeeCollectionFilterOptions(
    val courses: List<FeeFilterOption> = emptyList(),
    val branches: List<FeeFilterOption> = emptyList(),
    val divisions: List<String> = emptyList()
)
