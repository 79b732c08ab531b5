/*
 * Choices of which stored data to clear: users, attendance, or all.
 */
package com.garvalin.chatbfaceattendance.ui.settings

enum class ClearDataAction {
    USERS,
    ATTENDANCE,
    ALL
}
