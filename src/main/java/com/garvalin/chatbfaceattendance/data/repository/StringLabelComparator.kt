/*
 * Compares strings without regard to case, lowercasing both with the root locale first.
 */
package com.garvalin.chatbfaceattendance.data.repository

import java.util.Locale

internal class StringLabelComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(a.lowercase(Locale.ROOT), b.lowercase(Locale.ROOT))
}
