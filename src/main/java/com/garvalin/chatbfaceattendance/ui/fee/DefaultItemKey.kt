/*
 * A key function that returns null for every item.
 */
package com.garvalin.chatbfaceattendance.ui.fee

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
