/*
 * Uses thenBy first and breaks ties by the natural string order of the keys, so
 * HashFirstComparator as thenBy gives alphabetical keys with "#" last.
 */
package com.example.dymestyandroid.ui

import kotlin.comparisons.compareValues

class ThenByKeyComparator<T>(private val thenBy: Comparator<Map.Entry<String, Int>>) :
    Comparator<Map.Entry<String, Int>> {
    override fun compare(
        o1: Map.Entry<String, Int>,
        o2: Map.Entry<String, Int>
    ): Int {
        val c = thenBy.compare(o1, o2)
        return if (c != 0) c else compareValues(o1.key, o2.key)
    }
}
