/*
 * Collects network quality and ends an active or connecting translation when Offline arrives. It
 * does not end it if the socket close was intentional or a resumable client is held. The flags and
 * client reference are shared with the owner, so their current values decide each emit.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.network.NetworkQuality
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

/**
 * 网络变为 Offline 时结束正在进行（或连接中）的翻译；
 * 可恢复会话交由会话自身的 resume 处理。
 */
internal class OfflineNetworkCollector(
    private val intentionalWsClose: AtomicBoolean,
    private val resumableClientRef: AtomicReference<ResumableTranslationClient?>,
    private val isStreaming: MutableState<Boolean>,
    private val isConnecting: MutableState<Boolean>,
    private val endTranslationForNetworkIssue: (String) -> Unit,
) : FlowCollector<NetworkQuality> {
    override suspend fun emit(value: NetworkQuality) {
        // Any quality other than Offline returns at once.
        if (value != NetworkQuality.Offline) {
            return
        }
        // A close flagged as intentional is not treated as a network issue.
        if (intentionalWsClose.get()) {
            return
        }
        // With neither streaming nor connecting, there is nothing to end.
        if (!isStreaming.value && !isConnecting.value) {
            return
        }
        // A non-null resumable client means the session handles recovery, so this only logs.
        if (resumableClientRef.get() != null) {
            Timber.tag("TranslationDiag").i("[path_offline] resumable — defer to session resume")
            return
        }
        // The "path_offline" tag tells the callback which path ended the translation.
        endTranslationForNetworkIssue("path_offline")
    }
}
