/*
 * Maps a list index to the content type of the item at that index by way of the given per-item
 * function.
 */
package com.garvalin.chatbfaceattendance.ui.fee

class ItemContentTypeByIndex(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
