/*
 * Collects course ids and names, dropping duplicates and keeping the order in which each was first
 * added.
 */
package com.garvalin.chatbfaceattendance.data.repository

private data class MutableCourseAssignment(
    val ids: LinkedHashSet<String> = linkedSetOf(),
    val names: LinkedHashSet<String> = linkedSetOf()
)
