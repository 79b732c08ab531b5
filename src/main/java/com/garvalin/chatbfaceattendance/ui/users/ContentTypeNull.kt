/*
 * Maps every item to a null content type, making all rows share one type.
 */
package com.garvalin.chatbfaceattendance.ui.users

internal object ContentTypeNull : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
