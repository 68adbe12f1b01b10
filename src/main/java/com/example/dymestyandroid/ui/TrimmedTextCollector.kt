/*
 * Flow collector adapter that trims each string and passes blank or null values downstream as
 * null.
 */
package com.example.dymestyandroid.ui

import kotlinx.coroutines.flow.FlowCollector

private class TrimmedTextCollector<T>(
    private val downstream: FlowCollector<String?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // For example, "  hi " becomes "hi" and "   " becomes null.
        downstream.emit((value as String?)?.trim()?.takeIf { it.isNotEmpty() })
    }
}
