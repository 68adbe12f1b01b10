/*
 * Flow collector that ignores every emitted value.
 */
package com.example.dymestyandroid.ui

import kotlinx.coroutines.flow.FlowCollector

internal object UnitCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // no-op
    }
}
