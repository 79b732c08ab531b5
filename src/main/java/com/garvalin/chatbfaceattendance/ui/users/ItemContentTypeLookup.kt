/*
 * Gives the content type at an index by applying contentType to that list item.
 */
package com.garvalin.chatbfaceattendance.ui.users

internal class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
