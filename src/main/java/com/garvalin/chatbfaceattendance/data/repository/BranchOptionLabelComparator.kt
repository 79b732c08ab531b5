/*
 * Sorts fee filter options alphabetically by label, without regard to case.
 */
package com.garvalin.chatbfaceattendance.data.repository

import java.util.Locale

internal class BranchOptionLabelComparator : Comparator<FeeFilterOption> {
    /**
     * Lowercasing with Locale.ROOT gives the same result whatever the device's language setting
     * is.
     */
    override fun compare(a: FeeFilterOption, b: FeeFilterOption): Int =
        compareValues(a.label.lowercase(Locale.ROOT), b.label.lowercase(Locale.ROOT))
}
