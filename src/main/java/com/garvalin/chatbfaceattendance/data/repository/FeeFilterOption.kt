/*
 * One choice in a fee filter: the id sent to the report API and the label shown for it.
 */
package com.garvalin.chatbfaceattendance.data.repository

data class FeeFilterOption(
    val id: String,
    val label: String
)
