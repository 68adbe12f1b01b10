/*
 * Mutable counters for one review session, read when the review body is disposed.
 */
package com.example.dymestyandroid.ui.aicorrect

internal class AiCorrectV2ReplaceStats {
    var individualReplaceCount = 0
    var usedReplaceAll = false
}
