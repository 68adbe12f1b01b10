/*
 * Checks that a nullable index is above zero: null and 0 give false.
 */
package com.example.dymestyandroid.ui.recorddetail

class SegmentIndexPredicate {
    fun isPositiveIndex(index: Int?): Boolean = index != null && index > 0
}
