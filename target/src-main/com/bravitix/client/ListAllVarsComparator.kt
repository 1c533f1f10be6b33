package com.bravitix.client

import java.util.Locale

class ListAllVarsComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(o1: Map.Entry<String, T>, o2: Map.Entry<String, T>): Int {
        // Case-insensitive via Locale.ROOT, so keys differing only in case compare equal.
        return compareValues(o1.key.lowercase(Locale.ROOT), o2.key.lowercase(Locale.ROOT))
    }
}
