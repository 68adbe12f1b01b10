/*
 * Stand-in for Qualcomm's GAIA client library (gaia-client-core), which no registry serves:
 * the base of its publication subscribers. Only the members the app calls.
 */
package com.qualcomm.qti.gaiaclient.core.publications.core

/** Where a subscriber's callbacks run: the main thread (UI) or the library's publisher thread. */
enum class ExecutionType { UI, BACKGROUND }

interface Subscriber {
    fun getExecutionType(): ExecutionType
}
