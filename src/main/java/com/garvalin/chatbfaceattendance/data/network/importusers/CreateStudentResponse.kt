/*
 * Result of creating a student; customerId is kept as a raw Gson JsonElement, so its JSON shape is
 * not converted to a fixed type.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

import com.google.gson.JsonElement

data class CreateStudentResponse(
    val success: Boolean? = false,
    val message: String? = null,
    val studentData: StudentImportItem? = null,
    val customerId: JsonElement? = null,
    val customerData: CreateStudentCustomerData? = null
)
