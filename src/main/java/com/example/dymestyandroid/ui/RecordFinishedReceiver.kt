/*
 * Broadcast receiver that reloads the recording list through the tab's view model when the
 * recorder's finished action arrives.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.viewmodel.RecordTabViewModel

import timber.log.Timber

private class RecordFinishedReceiver(
    private val user: UserPrefs.User?,
    private val viewModel: RecordTabViewModel
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "com.example.dymestyandroid.recorder.RECORD_FINISHED") {
            // A missing user or id becomes 0, so no refresh runs; for example, user id 7 refreshes
            // uid 7.
            val uid = user?.id?.toInt() ?: 0

            if (uid > 0) {
                Timber.tag("RecordingTab")
                    .i("录音结束后: 收到 ACTION_RECORD_FINISHED，刷新录音列表 uid=$uid")
                viewModel.onRecordingTabShown(uid)
            }
        }
    }
}
