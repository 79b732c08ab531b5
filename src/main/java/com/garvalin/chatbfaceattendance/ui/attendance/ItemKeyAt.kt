/*
 * Adapts an element key selector to take an index; indices outside the list throw
 * IndexOutOfBoundsException.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

/**
 * 按下标取 [items] 中的元素，交给 key 选择器生成 key。
 */
internal class ItemKeyAt(
    private val key: (AttendanceHistoryUser) -> Any,
    private val items: List<AttendanceHistoryUser>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
