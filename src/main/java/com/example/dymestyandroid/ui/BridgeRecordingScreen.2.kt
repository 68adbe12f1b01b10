/*
 * Keeps the recording screen's Compose state in step with the recorder, and every helper changes
 * only the holders passed in, so the screen owns the state. A start moves the start phase to
 * HOLDING and then to HELD or FAILED. While the phase is HOLDING or FAILED, the service and
 * overlay state queries are skipped. resetRecordingUiToIdle clears the timers, counters,
 * handshakes and dialogs and tells the overlay ticker that recording has stopped, but it leaves a
 * FAILED phase in place. refreshRecent reloads the newest recordings of one folder and raises the
 * scroll flag when the list changes after the first load.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.service.BridgeRecordingOverlayTicker
import timber.log.Timber

// State accessors, start/stop/reset helpers and the recent-recordings refresh of the recording screen.
// Each helper works on the state holders it is handed.

private const val TAG = "BridgeRecordingScreen"

/**
 * Caps the recent list: after sorting, only the first 8 recordings are kept.
 */
private const val MAX_RECENT_ITEMS = 8

/**
 * Folder passed to listByFolder, so the recent list holds only recordings in this folder. It also
 * appears in the success log.
 */
private const val BRIDGE_FOLDER_NAME = "Default"

fun getRecordingActive(state: MutableState<Boolean>): Boolean = state.value

fun setRecordingActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Null means no start time is held. resetRecordingUiToIdle writes null here.
 */
fun getStartedAtMillis(state: MutableState<Long?>): Long? = state.value

fun getStopRequested(state: MutableState<Boolean>): Boolean = state.value

fun setStopRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getElapsedMillis(state: MutableState<Long>): Long = state.value

fun setElapsedMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

fun getPausedMillis(state: MutableState<Long>): Long = state.value

fun setPausedMillis(state: MutableState<Long>, value: Long) {
    state.value = value
}

fun getSampleCount(state: MutableState<Int>): Int = state.value

fun setSampleCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Reads floatValue, the unboxed accessor of MutableFloatState.
 */
fun getLevelProgress(state: MutableFloatState): Float = state.floatValue

private fun getPeakLevel(state: MutableState<Float>): Float = state.value

fun setPeakLevel(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Nullable, so this can be null as well as true or false. resetRecordingUiToIdle always writes
 * false, never null.
 */
fun getConfirmVisible(state: MutableState<Boolean?>): Boolean? = state.value

private fun getPauseRequested(state: MutableState<Boolean>): Boolean = state.value

private fun setPauseRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShouldScrollToTop(state: MutableState<Boolean>): Boolean = state.value

fun setShouldScrollToTop(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getLevelBarCount(state: MutableIntState): Int = state.intValue

private fun getRecentItems(state: MutableState<List<RecordingEntity>>): List<RecordingEntity> = state.value

private fun getRecentIds(state: MutableState<List<Long>>): List<Long> = state.value

private fun getRecentLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun setRecentLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPauseProcessing(state: MutableState<Boolean>): Boolean = state.value

private fun setPauseProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getResumeProcessing(state: MutableState<Boolean>): Boolean = state.value

fun setResumeProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getFolderName(state: MutableState<String>): String = state.value

private fun getTitleText(state: MutableState<String>): String = state.value

private fun getSubtitleText(state: MutableState<String>): String = state.value

private fun getLastRecordingId(state: MutableState<Long?>): Long? = state.value

private fun getConfirmDeleteVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmDeleteVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getStopProcessing(state: MutableState<Boolean>): Boolean = state.value

fun setStopProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getStopPending(state: MutableState<Boolean>): Boolean = state.value

fun setStopPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getErrorMessage(state: MutableState<String>): String = state.value

private fun getStartProcessing(state: MutableState<Boolean>): Boolean = state.value

private fun setStartProcessing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getRecordStartPhase(state: MutableState<RecordStartPhase>): RecordStartPhase = state.value

private fun getStartFailVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setStartFailVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getPauseHandshake(state: MutableState<Boolean>): Boolean = state.value

private fun setPauseHandshake(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getResumeHandshake(state: MutableState<Boolean>): Boolean = state.value

private fun setResumeHandshake(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getRecentRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRecentRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// No state query while a start is being held or has failed.
private fun canQueryRecState(recordStartPhase: MutableState<RecordStartPhase>): Boolean =
    getRecordStartPhase(recordStartPhase) != RecordStartPhase.HOLDING &&
        getRecordStartPhase(recordStartPhase) != RecordStartPhase.FAILED

/**
 * In IDLE or HELD the call reaches queryServiceState. In HOLDING or FAILED it returns without
 * doing anything, so callers need no phase check of their own.
 */
fun queryRecStateIfAllowed(context: Context, recordStartPhase: MutableState<RecordStartPhase>) {
    if (!canQueryRecState(recordStartPhase)) return
    queryServiceState(context)
}

/**
 * Uses the same phase guard as queryRecStateIfAllowed, but asks BridgeRecordingOverlayTicker to
 * send the query instead of querying the service directly.
 */
fun requestOverlayRecStateQueryIfAllowed(context: Context, recordStartPhase: MutableState<RecordStartPhase>) {
    if (!canQueryRecState(recordStartPhase)) return
    BridgeRecordingOverlayTicker.requestBleRecStateQuery(context)
}

/**
 * Clears both stop flags together, so a pending stop is dropped along with the processing
 * indicator.
 */
fun dismissStopProcessing(stopProcessing: MutableState<Boolean>, stopPending: MutableState<Boolean>) {
    setStopProcessing(stopProcessing, false)
    setStopPending(stopPending, false)
}

/**
 * Clears the pause and resume handshakes as a pair. resetRecordingUiToIdle uses this so neither
 * handshake outlives a reset.
 */
fun clearPauseHandshake(pauseHandshake: MutableState<Boolean>, resumeHandshake: MutableState<Boolean>) {
    setPauseHandshake(pauseHandshake, false)
    setResumeHandshake(resumeHandshake, false)
}

/**
 * Returns every recording field to its idle value and notifies the overlay. startFailVisible is
 * not a parameter, so a visible fail dialog is left untouched.
 */
fun resetRecordingUiToIdle(
    context: Context,
    recordingActive: MutableState<Boolean>,
    startedAtMillis: MutableState<Long?>,
    stopRequested: MutableState<Boolean>,
    elapsedMillis: MutableState<Long>,
    pausedMillis: MutableState<Long>,
    sampleCount: MutableState<Int>,
    levelProgress: MutableFloatState,
    pauseHandshake: MutableState<Boolean>,
    resumeHandshake: MutableState<Boolean>,
    stopProcessing: MutableState<Boolean>,
    stopPending: MutableState<Boolean>,
    confirmVisible: MutableState<Boolean?>,
    recordStartPhase: MutableState<RecordStartPhase>,
) {
    setRecordingActive(recordingActive, false)
    setStartedAtMillis(startedAtMillis, null)
    setStopRequested(stopRequested, false)
    setElapsedMillis(elapsedMillis, 0L)
    setPausedMillis(pausedMillis, 0L)
    setSampleCount(sampleCount, 0)
    setLevelProgress(levelProgress, 0f)
    clearPauseHandshake(pauseHandshake, resumeHandshake)
    dismissStopProcessing(stopProcessing, stopPending)
    setConfirmVisible(confirmVisible, false)
    // A FAILED phase survives the reset, which keeps state queries blocked. Any other phase,
    // HOLDING and HELD included, drops to IDLE.
    if (getRecordStartPhase(recordStartPhase) != RecordStartPhase.FAILED) {
        setRecordStartPhase(recordStartPhase, RecordStartPhase.IDLE)
    }
    // The overlay gets isRecording false and a start time of 0L, matching the null written to
    // startedAtMillis above.
    BridgeRecordingOverlayTicker.onBleRecState(
        context = context,
        isRecording = false,
        startedAtMillis = 0L,
    )
}

private fun dismissStartProcessing(startProcessing: MutableState<Boolean>) {
    setStartProcessing(startProcessing, false)
}

/**
 * First step of a start. HOLDING blocks state queries, any earlier fail dialog is hidden, and the
 * processing indicator is shown. markStartHeld or markStartFailed each end this step by hiding the
 * indicator again.
 */
fun beginStartHolding(
    recordStartPhase: MutableState<RecordStartPhase>,
    startFailVisible: MutableState<Boolean>,
    startProcessing: MutableState<Boolean>,
) {
    setRecordStartPhase(recordStartPhase, RecordStartPhase.HOLDING)
    setStartFailVisible(startFailVisible, false)
    setStartProcessing(startProcessing, true)
}

/**
 * Success path. HELD lets state queries run again.
 */
fun markStartHeld(recordStartPhase: MutableState<RecordStartPhase>, startProcessing: MutableState<Boolean>) {
    setRecordStartPhase(recordStartPhase, RecordStartPhase.HELD)
    dismissStartProcessing(startProcessing)
}

/**
 * Failure path. FAILED keeps state queries blocked and survives resetRecordingUiToIdle. The fail
 * dialog is shown after the processing indicator is hidden.
 */
fun markStartFailed(
    recordStartPhase: MutableState<RecordStartPhase>,
    startProcessing: MutableState<Boolean>,
    startFailVisible: MutableState<Boolean>,
) {
    setRecordStartPhase(recordStartPhase, RecordStartPhase.FAILED)
    dismissStartProcessing(startProcessing)
    setStartFailVisible(startFailVisible, true)
}

/**
 * Hiding the fail dialog also sets the phase to IDLE, which lets state queries run again after a
 * failure.
 */
private fun dismissStartFailDialog(
    startFailVisible: MutableState<Boolean>,
    recordStartPhase: MutableState<RecordStartPhase>,
) {
    setStartFailVisible(startFailVisible, false)
    setRecordStartPhase(recordStartPhase, RecordStartPhase.IDLE)
}

/**
 * Loads at most MAX_RECENT_ITEMS recordings of BRIDGE_FOLDER_NAME for uid. Any exception is caught
 * and logged and no holder changes, so recentLoaded stays false until a load succeeds.
 */
suspend fun refreshRecent(
    repository: RecordingRepository,
    recentLoaded: MutableState<Boolean>,
    recentIds: MutableState<List<Long>>,
    recentItems: MutableState<List<RecordingEntity>>,
    shouldScrollToTop: MutableState<Boolean>,
    uid: Int,
    autoScroll: Boolean = false,
) {
    try {
        // Sorts each recording by the latest of serverUpdatedAt, lastSyncTime and createdAt,
        // newest first. A null time becomes Long.MIN_VALUE, so it never beats createdAt. Example:
        // serverUpdatedAt null, lastSyncTime 500 and createdAt 300 sort by 500.
        val items =
            repository.listByFolder(uid, BRIDGE_FOLDER_NAME)
                .sortedByDescending { maxOf(it.serverUpdatedAt ?: Long.MIN_VALUE, it.lastSyncTime ?: Long.MIN_VALUE, it.createdAt) }
                .take(MAX_RECENT_ITEMS)
        val ids = items.map { it.id }
        // Compares the whole id list, not only the first id, so a reorder, removal or addition
        // each counts as a change. Before the first successful load recentLoaded is false, so that
        // load never counts as a change.
        val hasNewTopItem = getRecentLoaded(recentLoaded) && ids != getRecentIds(recentIds)
        setRecentItems(recentItems, items)
        // Stored only after hasNewTopItem was computed from the old ids. Storing first would make
        // the comparison always see equal lists.
        setRecentIds(recentIds, ids)
        // A scroll is requested only when the caller passes autoScroll true. This function only
        // ever sets the flag true and leaves clearing it to other writers.
        if (autoScroll && hasNewTopItem) {
            setShouldScrollToTop(shouldScrollToTop, true)
        }
        // Marked loaded last, so the first successful refresh never triggers a scroll.
        setRecentLoaded(recentLoaded, true)
        Timber.tag(TAG).d("✅ refreshRecent: uid=$uid, folder=$BRIDGE_FOLDER_NAME, items=${items.size}, ids=$ids")
    } catch (e: Exception) {
        // On failure the previous items, ids and loaded flag stay as they were.
        Timber.tag(TAG).e(e, "%s", "❌ refreshRecent failed: uid=$uid")
    }
}
