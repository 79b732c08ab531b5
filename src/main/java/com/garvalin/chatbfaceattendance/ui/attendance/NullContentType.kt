/*
 * Its Nothing? return type means every call yields null.
 */
package com.garvalin.chatbfaceattendance.ui.attendance

/**
 * Lazy 列表 `items` 的默认选择器：对任意元素都返回 null。
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
