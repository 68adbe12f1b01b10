/*
 * Plays a local audio file through MediaPlayer and steers the output route before and during
 * playback. The first matching flag picks the route, in this order: preserveBluetoothCaptureRoute,
 * useMediaVolume, forceSpeaker, then automatic detection (no Bluetooth means speaker, SCO is
 * preferred over A2DP). The route is set once before the player is built and again after
 * prepare(), and the player's AudioAttributes follow the same order. The completion and error
 * listeners share the local route-guard session and SCO flag with the setup code. Each listener
 * releases the player, can delete the file and restores the route only when this call started SCO.
 */
package com.example.dymestyandroid.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.example.dymestyandroid.audio.AssistantGlassesSfxRoute
import com.example.dymestyandroid.audio.MediaPlaybackRouteGuard
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import timber.log.Timber

private const val TAG = "AudioPlaybackUtils"

/**
 * 播放本地音频文件，自动处理蓝牙 SCO / A2DP 切换。
 */
internal suspend fun playAudioFileRoute(
    context: Context,
    preserveBluetoothCaptureRoute: Boolean,
    useMediaVolume: Boolean,
    forceSpeaker: Boolean,
    file: File,
    onPlaybackStart: (() -> Unit)?,
    deleteOnComplete: Boolean,
    onCompletion: (() -> Unit)?,
    onError: ((String) -> Unit)?
): MediaPlayer? {
    // audioManager and the two local vars below are captured by the player listeners.
    // bluetoothScoStarted is true only when prepareScoForPlayback reported that this call started
    // SCO, so only then does a listener schedule a route restore.
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // 蓝牙 SCO 状态
    var bluetoothScoStarted = false

    // 路由守护会话
    var routeGuardSession: MediaPlaybackRouteGuard.Session? = null

    // 播放前预先配置音频路由
    if (preserveBluetoothCaptureRoute) {
        // This mode keeps the SCO capture path open. It only turns off the speakerphone and sets
        // MODE_IN_COMMUNICATION when not already in it, and never releases SCO.
        Timber.tag(TAG).d("🔊 同传 TTS：保留 SCO 采麦，走 VOICE_COMMUNICATION + 眼镜首选输出")
        audioManager.isSpeakerphoneOn = false
        if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        // These volume reads feed only the diagnostic log line.
        val voiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        val voiceMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        val musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        Timber.tag(TAG).d("🔊 同传音量诊断 voice=$voiceVolume/$voiceMaxVolume music=$musicVolume")
    } else if (useMediaVolume) {
        Timber.tag(TAG).d("🔊 媒体音量模式 - 预先配置（MODE_NORMAL + USAGE_MEDIA）")
        // Media-volume mode drops SCO and uses MODE_NORMAL. forceSpeaker still decides the
        // speakerphone here, so both flags together give speaker output on the media stream.
        try {
            AudioPlaybackUtils.releaseScoForPlayback(context)
            audioManager.mode = AudioManager.MODE_NORMAL
            audioManager.isSpeakerphoneOn = forceSpeaker
            delay(100)
            Timber.tag(TAG).d("✅ 预先配置媒体音量路由 speaker=$forceSpeaker")
        } catch (e: Exception) {
            // Route failures in every branch are logged and swallowed, so playback is still
            // attempted on whatever route is active.
            Timber.tag(TAG).e(e, "%s", "预先配置媒体音量路由失败")
        }
    } else if (forceSpeaker) {
        Timber.tag(TAG).d("🔊 强制扬声器播放模式 - 预先配置")
        try {
            // Forced speaker keeps MODE_IN_COMMUNICATION, so volume follows the voice-call stream
            // rather than media.
            AudioPlaybackUtils.releaseScoForPlayback(context)
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true
            delay(100)
            Timber.tag(TAG).d("✅ 预先配置为强制扬声器播放")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "预先配置强制扬声器失败")
        }
    } else if (!AudioPlaybackUtils.hasBluetoothDevice(context)) {
        try {
            // No Bluetooth device present: this is configured the same way as forced speaker.
            AudioPlaybackUtils.releaseScoForPlayback(context)
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true
            delay(100)
            Timber.tag(TAG).d("✅ 预先配置为扬声器播放（无蓝牙设备）")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "预先配置扬声器失败")
        }
    } else {
        // The pair is (SCO present, A2DP present), read from the current route.
        val outputState = AudioPlaybackUtils.bluetoothScoAndA2dpFromRoute(audioManager)
        val hasBluetoothSco = outputState.first
        val a2dpAvailable = outputState.second
        Timber.tag(TAG).d("🔍 蓝牙设备检测: SCO=$hasBluetoothSco, A2DP=$a2dpAvailable")

        try {
            // SCO wins when both are present, but only if off-call SCO is supported. The wait is
            // 300 ms when SCO was actually started and 100 ms otherwise. With neither profile
            // usable, the route is left untouched.
            if (hasBluetoothSco && audioManager.isBluetoothScoAvailableOffCall) {
                bluetoothScoStarted = AudioPlaybackUtils.prepareScoForPlayback(context)
                delay(if (bluetoothScoStarted) 300L else 100L)
                audioManager.isSpeakerphoneOn = false
                Timber.tag(TAG).d("✅ 预先配置为蓝牙 SCO 播放")
            } else if (a2dpAvailable) {
                AudioPlaybackUtils.releaseScoForPlayback(context)
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = false
                delay(100)
                Timber.tag(TAG).d("✅ 预先配置为蓝牙 A2DP 播放")
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "预先配置蓝牙失败")
        }
    }

    // A cancellation swallowed by a catch above ends the call here, before any player exists.
    releaseOnFailure(context, null, bluetoothScoStarted) { coroutineContext.ensureActive() }

    // 创建播放器
    val mediaPlayer = MediaPlayer().apply {
        // If setDataSource or prepare() throws, the player and any SCO started here are released
        // before the exception reaches the caller; no listener or guard exists yet.
        releaseOnFailure(context, this, bluetoothScoStarted) { setDataSource(file.absolutePath) }

        // Completion runs in this order: unregister guard, schedule restore, release player,
        // delete file, then notify. onCompletion therefore sees the player already released.
        setOnCompletionListener {
            routeGuardSession?.unregister()
            routeGuardSession = null
            if (bluetoothScoStarted) {
                bluetoothScoStarted = false
                // The restore runs in a fresh Main-dispatcher scope that is fire-and-forget. The
                // listener does not wait for it.
                CoroutineScope(Dispatchers.Main).launch {
                    restoreRouteAfterCompletion(context)
                }
            }
            Timber.tag(TAG).d("✅ 音频播放完成")
            try {
                release()
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "%s", "释放 MediaPlayer 失败")
            }
            try {
                if (deleteOnComplete && file.exists()) {
                    file.delete()
                    Timber.tag(TAG).d("✅ 临时文件已删除")
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "%s", "删除临时文件失败")
            }
            onCompletion?.invoke()
        }

        // This does the same cleanup as completion. It returns true, which tells MediaPlayer the
        // error is handled, so the completion listener is not called as well.
        setOnErrorListener { _, what, extra ->
            routeGuardSession?.unregister()
            routeGuardSession = null
            if (bluetoothScoStarted) {
                bluetoothScoStarted = false
                CoroutineScope(Dispatchers.Main).launch {
                    restoreRouteAfterError(context)
                }
            }
            Timber.tag(TAG).e("❌ MediaPlayer 播放错误: what=$what, extra=$extra")
            try {
                release()
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "%s", "释放 MediaPlayer 失败")
            }
            try {
                if (deleteOnComplete && file.exists()) {
                    file.delete()
                }
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "%s", "删除临时文件失败")
            }
            onError?.invoke("播放错误: what=$what, extra=$extra")
            true
        }

        // 设置 AudioAttributes
        val audioAttributes = when {
            // Usage follows the same order of precedence as the route setup. The automatic case
            // re-reads the route now. For example, SCO present and available gives
            // VOICE_COMMUNICATION, A2DP alone gives MEDIA, and no Bluetooth gives
            // VOICE_COMMUNICATION.
            preserveBluetoothCaptureRoute -> {
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            }
            useMediaVolume -> {
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            }
            forceSpeaker -> {
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            }
            else -> {
                // 蓝牙 SCO 可用时用 VOICE_COMMUNICATION，其余蓝牙场景用 MEDIA；无蓝牙用 VOICE_COMMUNICATION
                val hasBluetooth = AudioPlaybackUtils.hasBluetoothDevice(context)
                if (hasBluetooth) {
                    val routeState = AudioPlaybackUtils.bluetoothScoAndA2dpFromRoute(audioManager)
                    val hasSco = routeState.first
                    if (hasSco && audioManager.isBluetoothScoAvailableOffCall) {
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    } else {
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    }
                } else {
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                }
            }
        }
        // Audio attributes must be set before prepare() to apply to this playback.
        setAudioAttributes(audioAttributes)
        // This label is for logging only. The automatic case logs "auto" whichever usage was
        // picked above.
        val routeLabel = when {
            preserveBluetoothCaptureRoute -> "VOICE_COMMUNICATION"
            useMediaVolume -> "MEDIA"
            forceSpeaker -> "VOICE_COMMUNICATION(speaker)"
            else -> "auto"
        }
        Timber.tag(TAG).d("✅ 已设置 AudioAttributes usage=$routeLabel")

        // prepare() is synchronous. If it throws, nothing is started, no listener runs and the
        // file is not deleted.
        releaseOnFailure(context, this, bluetoothScoStarted) { prepare() }
        Timber.tag(TAG).d("✅ MediaPlayer 已准备就绪")
    }

    // prepare() 后再次确认音频路由
    if (preserveBluetoothCaptureRoute) {
        // This second pass re-applies the chosen route after prepare(), since preparing the player
        // can happen while the route is still changing.
        audioManager.isSpeakerphoneOn = false
        if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        Timber.tag(TAG).d("✅ 再次确认同传 SCO 通话路由")
    } else if (useMediaVolume) {
        // Media mode releases SCO unconditionally and clears the flag, so no listener will try to
        // restore an SCO route.
        AudioPlaybackUtils.releaseScoForPlayback(context)
        bluetoothScoStarted = false
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = forceSpeaker
        Timber.tag(TAG).d("✅ 再次确认媒体音量路由")
    } else if (forceSpeaker) {
        if (bluetoothScoStarted) {
            AudioPlaybackUtils.releaseScoForPlayback(context)
            bluetoothScoStarted = false
        }
        audioManager.isSpeakerphoneOn = true
        Timber.tag(TAG).d("✅ 再次确认扬声器路由")
    } else {
        // In the automatic case the route is re-checked. If SCO became usable and was not started
        // yet, it is started now. If only A2DP remains, SCO started earlier by this call is
        // released. Without Bluetooth, the speaker setup from the first pass stands.
        val hasBluetooth = AudioPlaybackUtils.hasBluetoothDevice(context)
        if (hasBluetooth) {
            val finalRouteState = AudioPlaybackUtils.bluetoothScoAndA2dpFromRoute(audioManager)
            val hasSco = finalRouteState.first
            val a2dp = finalRouteState.second
            if (hasSco && audioManager.isBluetoothScoAvailableOffCall) {
                if (!bluetoothScoStarted) {
                    bluetoothScoStarted = AudioPlaybackUtils.prepareScoForPlayback(context)
                }
                releaseOnFailure(context, mediaPlayer, bluetoothScoStarted) { delay(100) }
                audioManager.isSpeakerphoneOn = false
                Timber.tag(TAG).d("✅ 再次确认蓝牙 SCO 路由")
            } else if (a2dp) {
                if (bluetoothScoStarted) {
                    AudioPlaybackUtils.releaseScoForPlayback(context)
                }
                bluetoothScoStarted = false
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = false
                // A shorter 50 ms settle is used here than in the first pass.
                releaseOnFailure(context, mediaPlayer, false) { delay(50) }
                Timber.tag(TAG).d("✅ 再次确认蓝牙 A2DP 路由")
            }
        }
    }

    // 眼镜同传：锁定为眼镜输出
    if (preserveBluetoothCaptureRoute) {
        // Just before start(), this player's output is bound to the preferred glasses device.
        audioManager.isSpeakerphoneOn = false
        AssistantGlassesSfxRoute.bindPreferredGlassesOutput(
            mediaPlayer,
            context,
            true,
            TAG
        )
    }

    // 开始播放
    mediaPlayer.start()
    Timber.tag(TAG).d("✅ 开始播放音频")
    // onPlaybackStart runs synchronously right after start(), on the caller's coroutine.
    onPlaybackStart?.invoke()

    // The guard session receives the application context, while rebinding keeps using the context
    // passed in.
    val appContext = context.applicationContext
    // Only capture-route mode gives the guard a callback, which re-binds the glasses output. It
    // ends in Unit so the lambda is typed () -> Unit. Other modes pass null.
    val restoreRoute = if (preserveBluetoothCaptureRoute) {
        {
            AssistantGlassesSfxRoute.bindPreferredGlassesOutput(
                mediaPlayer,
                context,
                true,
                TAG
            )
            Timber.tag(TAG).d("🔄 路由恢复后重绑眼镜输出")
            Unit
        }
    } else {
        null
    }
    // The session is registered after start() and stored in the shared var, so whichever listener
    // fires later unregisters it and clears the reference.
    routeGuardSession = MediaPlaybackRouteGuard.Session(
        appContext,
        { mediaPlayer },
        {
            // isPlaying throws IllegalStateException on a released player. runCatching turns that
            // into false once a listener has released it.
            kotlin.runCatching { mediaPlayer.isPlaying }.getOrDefault(false)
        },
        restoreRoute
    ).also { it.register() }

    // The returned player is already playing. The listeners release it on completion or error.
    return mediaPlayer
}

/** Runs [step]; if it throws (cancellation included), releases [player] and any SCO this call started. */
internal inline fun releaseOnFailure(context: Context, player: MediaPlayer?, scoStarted: Boolean, step: () -> Unit) {
    try {
        step()
    } catch (e: Exception) {
        player?.release()
        if (scoStarted) {
            CoroutineScope(Dispatchers.Main).launch {
                restoreRouteAfterError(context)
            }
        }
        throw e
    }
}

/** Runs after a normal completion of a playback that started SCO itself. */
private suspend fun restoreRouteAfterCompletion(context: Context) {
    AudioPlaybackUtils.releaseScoAfterCompletion(context)
}

/** Runs after a playback error when this playback had started SCO itself. */
private suspend fun restoreRouteAfterError(context: Context) {
    AudioPlaybackUtils.releaseScoAfterError(context)
}
