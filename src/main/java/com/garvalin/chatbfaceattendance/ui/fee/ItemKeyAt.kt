/*
 * Turns a list index into the key of the item at that position.
 */
package com.garvalin.chatbfaceattendance.ui.fee

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
