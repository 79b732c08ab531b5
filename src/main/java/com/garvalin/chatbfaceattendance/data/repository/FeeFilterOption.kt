/*
 * One choice in a fee-collection filter: the backend id sent as the filter value and the label
 * shown for it.
 */
package com.garvalin.chatbfaceattendance.data.repository

data class FeeFilterOption(val id: String, val label: String)
