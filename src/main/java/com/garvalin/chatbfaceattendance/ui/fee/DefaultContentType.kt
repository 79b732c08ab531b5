/*
 * A content-type function that returns null for every item.
 */
package com.garvalin.chatbfaceattendance.ui.fee

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
