/*
 * Orders fee filter options by their label text, treating upper and lower case as equal.
 */
package com.garvalin.chatbfaceattendance.data.repository

import java.util.Locale

internal class FeeOptionLabelComparator : Comparator<FeeFilterOption> {
    /**
     * Labels that differ only in case compare as zero, so "Math" and "math" tie.
     */
    override fun compare(a: FeeFilterOption, b: FeeFilterOption): Int =
        compareValues(a.label.lowercase(Locale.ROOT), b.label.lowercase(Locale.ROOT))
}
