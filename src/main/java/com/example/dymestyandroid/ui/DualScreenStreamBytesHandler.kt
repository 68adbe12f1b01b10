/*
 * Adapts the stream-bytes callback into a Function1 object. On each call it passes the captured
 * entry lists, translators, state holders, job map, scope and scroll states, plus the incoming
 * ByteString, to dualScreenContentHandleStreamBytes. It keeps no state of its own, so every effect
 * lands in the shared lists and states it was built with.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import okio.ByteString

internal class DualScreenStreamBytesHandler (
    private val topEntries: SnapshotStateList<DualTranslationEntry>,
    private val bottomEntries: SnapshotStateList<DualTranslationEntry>,
    private val translators: Array<Function2<*, *, *>>,
    private val ttsState: MutableState<Boolean>,
    private val flagState: MutableState<Boolean>,
    private val textState: MutableState<String>,
    private val versionState: MutableState<Long>,
    private val translationJobs: MutableMap<String,Job>,
    private val scope: CoroutineScope,
    private val topListState: LazyListState,
    private val bottomListState: ScrollState,
):Function1<ByteString, Unit>{
        /**
         * The argument order must match that function's parameters exactly, because several
         * neighbouring parameters share the MutableState type and a swap would still compile.
         */
        override fun invoke(bytes: ByteString): Unit {
            // Forwards the received stream bytes to the screen's handler
            dualScreenContentHandleStreamBytes(
                topEntries,
                bottomEntries,
                translators,
                ttsState,
                flagState,
                textState,
                versionState,
                translationJobs,
                scope,
                topListState,
                bottomListState,
                bytes,
            )
        }
    }
