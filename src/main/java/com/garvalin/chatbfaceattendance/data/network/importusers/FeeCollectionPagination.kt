/*
 * Paging details for a fee collection result; every field is nullable with defaults.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class FeeCollectionPagination(
    val page: Int? = 1,
    val limit: Int? = 25,
    val totalRecords: Int? = 0,
    val totalPages: Int? = 1
)
