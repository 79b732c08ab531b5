/*
 * Renders the user at an index of the captured list as a card.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * LazyColumn 单项 item 实现 — 渲染一个 [AttendanceUserCard]，点击时回调学生 ID 与姓名。
 */
internal class AttendanceUserItem(
    private val items: List<AttendanceHistoryUser>,
    private val onUserClick: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // Keyed on the callback and the user, so one lambda instance survives recompositions until
        // either of them changes.
        val onClick = remember(onUserClick, user) {
            { onUserClick(user.studentId, user.studentName) }
        }
        AttendanceUserCard(user, onClick)
    }
}
