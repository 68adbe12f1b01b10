/*
 * Helpers for the recording tab: thin accessors over Compose state, plus two disposable-effect
 * bodies that refresh RecordTabViewModel when the screen resumes or a matching broadcast arrives,
 * and a best-effort grant of persistent read access to a content Uri. Both effects work out a user
 * id from the given user and do nothing unless it is positive. Each one registers a listener and
 * returns scope.onDispose, which removes that listener, so the caller must return that result from
 * its DisposableEffect block.
 */
package com.example.dymestyandroid.ui

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.viewmodel.RecordTabViewModel
import timber.log.Timber

/**
 * Each read or write wrapper only gets or sets the state value, and a write makes composables that
 * read that state recompose.
 */
private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag8(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readText10(state: MutableState<String>): String = state.value

private fun readText17(state: MutableState<String>): String = state.value

private fun readFlag20(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag21(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readFlag23(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag24(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readFlag26(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag27(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readFlag32(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag33(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readFlag35(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag36(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readText38(state: MutableState<String>): String = state.value

private fun readText41(state: MutableState<String>): String = state.value

private fun readText44(state: MutableState<String>): String = state.value

private fun readText47(state: MutableState<String>): String = state.value

private fun readNumber50(state: MutableState<Long>): Long? = state.value

private fun readNumber53(state: MutableState<Long>): Long? = state.value

private fun reload(user: UserPrefs.User?, model: RecordTabViewModel) {
        // A null user or null id becomes 0, so for example a logged-out user gives uid 0, which
        // logs a warning and skips loading folders.
        val uid = user?.id?.toInt() ?: 0
        if (uid <= 0) {
            Timber.tag("RecordingTab").w("⚠️ reload跳过: uid无效=$uid")
            return
        }
        model.loadFolders(uid)
}

private fun recordingTabEffect64(
    owner: LifecycleOwner,
    user: UserPrefs.User?,
    record: TabRecord,
    model: RecordTabViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
        // The observer reacts only to ON_RESUME. It calls RecordingsNavGuard.leave() before the
        // uid check, so that call runs even with no valid user.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                RecordingsNavGuard.leave()
                val uid = user?.id?.toInt() ?: 0
                if (uid <= 0) return@LifecycleEventObserver
                Timber.tag("RecordingTab").d("🔄 [生命周期] ON_RESUME，按当前子Tab刷新")
                // The value of record is fixed when the observer is built, so the refresh always
                // matches the sub-tab passed to this call.
                when (record) {
                    TabRecord.Recording -> model.onRecordingTabShown(uid)
                    TabRecord.History -> model.onTranslationHistoryTabShown(uid)
                }
            }
        }
        // The lifecycle brings a new observer up to its current state, so if the owner is already
        // resumed, ON_RESUME fires right away.
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops resumes from reaching a user and model this
        // effect has left behind.
        return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun recordingTabEffect65(
    context: Context,
    user: UserPrefs.User?,
    model: RecordTabViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
        // Reloads the folder list whenever the recorder reports a finished recording
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                reload(user, model)
            }
        }
        val filter = IntentFilter().apply { addAction("com.example.dymestyandroid.recorder.RECORD_FINISHED") }
        // The overload that takes an export flag exists from TIRAMISU. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // Unregistering must use the same context that registered the receiver, or the call
        // throws.
        return scope.onDispose { context.unregisterReceiver(receiver) }
}

private fun takePersistableRead(resolver: ContentResolver, uri: Uri) {
    // runCatching swallows the SecurityException thrown when the Uri carries no persistable grant,
    // so the call may silently do nothing.
    runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
}
