/*
 * Guards the pages that must not open while a recording session runs: the recording detail and
 * the translation history page. A session counts as running while the bridge recording overlay
 * ticker holds an active bridge recording; the gate then shows a toast and navigates nowhere.
 */
package com.example.dymestyandroid.recorder

import android.content.Context
import android.net.Uri
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.service.BridgeRecordingOverlayTicker
import com.example.dymestyandroid.ui.SearchHitLaunchIntent
import com.example.dymestyandroid.ui.SearchHitNavPending
import com.example.dymestyandroid.utils.ToastUtils

object RecordingSessionGate {

    /** True while a bridge recording (recording, paused or being finalized) is active. */
    fun isRecordingActive(context: Context): Boolean =
        BridgeRecordingOverlayTicker.isBridgeRecordingActive

    /**
     * Opens `recordDetail/{id}` unless a recording is active. A search hit intent is parked in
     * [SearchHitNavPending] for the detail page to consume. Returns whether it navigated.
     */
    internal fun tryNavigateToRecordDetail(
        context: Context,
        navController: NavHostController,
        recordId: Long,
        searchIntent: SearchHitLaunchIntent? = null,
    ): Boolean {
        if (isRecordingActive(context)) {
            ToastUtils.showShort(context, R.string.cannot_open_record_detail_while_recording)
            return false
        }
        if (searchIntent != null) SearchHitNavPending.set(recordId, searchIntent)
        navController.navigate("recordDetail/$recordId")
        return true
    }

    /**
     * Opens `recordHistoryScreen/{historyId}?durText=` unless a recording is active. Returns
     * whether it navigated.
     */
    fun tryNavigateToRecordHistory(
        context: Context,
        navController: NavHostController,
        historyId: Long,
        durText: String,
    ): Boolean {
        if (isRecordingActive(context)) {
            ToastUtils.showShort(context, R.string.cannot_open_record_detail_while_recording)
            return false
        }
        navController.navigate("recordHistoryScreen/$historyId?durText=${Uri.encode(durText)}")
        return true
    }
}
