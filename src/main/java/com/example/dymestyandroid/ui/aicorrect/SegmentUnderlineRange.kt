/*
 * A start-to-end character range inside one numbered segment.
 */
package com.example.dymestyandroid.ui.aicorrect

data class SegmentUnderlineRange(
    val segmentIndex: Int,
    val start: Int,
    val end: Int
)
