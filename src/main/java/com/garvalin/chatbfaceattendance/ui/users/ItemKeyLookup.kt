/*
 * Gives the key for a list index by applying key to that item.
 */
package com.garvalin.chatbfaceattendance.ui.users

internal class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
