/*
 * Flow collector that passes every emitted Boolean, repeats included, unchanged to onAtTopChanged.
 */
package com.example.dymestyandroid.ui.recorddetail

import kotlinx.coroutines.flow.FlowCollector

private class AtTopCollector(
    private val onAtTopChanged: (Boolean) -> Unit
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onAtTopChanged(value)
    }
}
