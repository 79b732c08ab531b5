/*
 * Distinguishes the two kinds of user that can be imported: students and staff.
 */
package com.garvalin.chatbfaceattendance.data.network.importusers

enum class ImportUserType {
    STUDENT, STAFF
}
