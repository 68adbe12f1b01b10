/*
 * Collector adapter for the trimmed flow that casts each value to a nullable string, trims it and
 * forwards it downstream.
 */
package com.example.dymestyandroid.ui

/** 去掉首尾空白，空串转为 null 后转发给下游。 */
internal class RecordHistoryTrimmingCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String?>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be strings or null; for example, "  ab " emits "ab", while "   " or null
        // emits null.
        @Suppress("UNCHECKED_CAST")
        val input = value as String?
        val trimmed = input?.trim().takeUnless { it.isNullOrEmpty() }
        collector.emit(trimmed)
    }
}
