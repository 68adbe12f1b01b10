/*
 * Delivers a streamed text fragment to a callback on the main dispatcher, running inline if
 * already there.
 */
package com.example.dymestyandroid.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun emitTextDelta(text: String, onTextDelta: (String) -> Unit) {
    withContext(Dispatchers.Main.immediate) {
        onTextDelta(text)
    }
}
