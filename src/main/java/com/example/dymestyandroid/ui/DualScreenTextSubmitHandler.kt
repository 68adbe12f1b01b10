/*
 * Turns a text submission into a single call to dualScreenContentOnTextSubmitted, passing the
 * captured lists, states, job map, scope and scroll states, followed by the text. Its first eleven
 * captured values appear in the same order as in the stream-bytes handler. When both handlers are
 * built from the same screen objects, typed and streamed input share entries, translation jobs and
 * scroll state.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class DualScreenTextSubmitHandler (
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
    private val micState: MutableState<Boolean>,
    private val scrollToggleState: MutableState<Boolean>,
    private val selectedState: MutableState<String>,
    private val inputState: MutableState<Boolean>,
):Function1<String, Unit>{
        /**
         * The four extra states follow the eleven shared ones, and the text comes last. Several
         * adjacent parameters have the same MutableState type, so a reordering would compile
         * silently and wire the wrong state.
         */
        override fun invoke(text: String): Unit {
            // Forwards the submitted text to the screen's handler
            dualScreenContentOnTextSubmitted(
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
                micState,
                scrollToggleState,
                selectedState,
                inputState,
                text,
            )
        }
    }
