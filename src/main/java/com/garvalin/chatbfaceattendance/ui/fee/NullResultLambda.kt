/*
 * A function that ignores its argument and always returns null.
 */
package com.garvalin.chatbfaceattendance.ui.fee

// Default content type for list items: none.
object NullResultLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
