/*
 * Holds a single optional _id that stays null when it is not supplied.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

data class CreateStudentCustomerData(
    val _id: String? = null
)
