/*
 * Puts the "#" entry after all others, because false sorts before true; any two other keys compare
 * as equal.
 */
package com.example.dymestyandroid.ui

import kotlin.comparisons.compareValues

class HashFirstComparator<T> : Comparator<Map.Entry<String, Int>> {
    override fun compare(
        o1: Map.Entry<String, Int>,
        o2: Map.Entry<String, Int>
    ): Int {
        return compareValues(o1.key == "#", o2.key == "#")
    }
}
