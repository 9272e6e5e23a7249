/*
 * Breaks ties left by the previous comparator with a case-insensitive name comparison.
 */
package com.example.data.remote

import java.util.Locale

class NameThenByComparator(
    private val previous: Comparator<RemoteEntry>,
) : Comparator<RemoteEntry> {
    override fun compare(a: RemoteEntry, b: RemoteEntry): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        // Locale.ROOT keeps the order the same whatever the device locale is.
        return compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
    }
}
