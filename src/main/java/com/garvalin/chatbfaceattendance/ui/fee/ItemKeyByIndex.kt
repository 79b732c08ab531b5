/*
 * Turns a per-item key function into a per-index one by reading items[index] first, so an
 * out-of-range index throws.
 */
package com.garvalin.chatbfaceattendance.ui.fee

class ItemKeyByIndex(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
