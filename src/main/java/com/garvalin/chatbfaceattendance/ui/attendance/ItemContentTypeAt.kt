/*
 * Index-based content-type adapter over a fixed list; the selector may return null, and
 * out-of-range indices throw.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

/** 按下标取 [items] 中的元素，交给 contentType 选择器生成 contentType。 */
internal class ItemContentTypeAt(
    private val contentType: (AttendanceHistoryUser) -> Any?,
    private val items: List<AttendanceHistoryUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
