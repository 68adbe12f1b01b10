/*
 * Plays one audio file through a MediaPlayer after steering the Android audio route, then returns
 * the started player. play() first picks a route from the flags in a fixed order: keep the capture
 * route, then media volume, then forced speaker, then whichever Bluetooth profile the route shows.
 * It applies that route, builds the player, sets matching AudioAttributes, prepares it, applies
 * the same route choice again and starts it. The local flag usingBluetoothAudio records whether
 * SCO was brought up for this playback, and the listeners read it to decide whether to release
 * SCO. After start, a MediaPlaybackRouteGuard.Session is registered; both listeners unregister it,
 * release the player and optionally delete the file.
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
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Each instance holds the settings for one playback. onPlaybackStart runs right after start(), and
 * the error listener returns true, so an error is not followed by the completion callback.
 */
internal class PlayAudioFileRoutine(
    private val context: Context,
    private val preserveBluetoothCaptureRoute: Boolean,
    private val useMediaVolume: Boolean,
    private val forceSpeaker: Boolean,
    private val file: File,
    private val onPlaybackStart: (() -> Unit)?,
    private val deleteOnComplete: Boolean,
    private val onCompletion: (() -> Unit)?,
    private val onError: ((String) -> Unit)?
) {
    /**
     * Suspends only for the short route-settling delays; prepare() runs synchronously on the
     * caller's dispatcher, and the method returns only after start() and session registration.
     */
    suspend fun play(): MediaPlayer {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Becomes true only when the SCO branch below reports SCO ready; later route checks may
        // set or clear it. The listeners capture this variable, so they see its value at the
        // moment they fire, not at the moment they were attached.
        var usingBluetoothAudio = false

        // Each pre-configuration branch catches and logs its own exceptions, so a failed route
        // change still lets playback go on with whatever route is in place.
        if (!preserveBluetoothCaptureRoute) {
            if (useMediaVolume) {
                Timber.tag("AudioPlaybackUtils").d("🔊 媒体音量模式 - 预先配置（MODE_NORMAL + USAGE_MEDIA）")
                try {
                    AudioPlaybackUtils.releaseScoForPlayback(context)

                    // 切换到 MODE_NORMAL，强制走媒体音量流
                    audioManager.mode = AudioManager.MODE_NORMAL
                    // The speaker follows forceSpeaker here, so useMediaVolume with forceSpeaker
                    // true gives MODE_NORMAL plus speaker, while forceSpeaker false leaves output
                    // to the normal media route.
                    audioManager.isSpeakerphoneOn = forceSpeaker
                    // 等待 100ms，确保模式切换稳定
                    kotlinx.coroutines.delay(100)

                    Timber.tag("AudioPlaybackUtils")
                        .d("✅ 预先配置媒体音量路由 speaker=$forceSpeaker")
                } catch (e: Exception) {
                    Timber.tag("AudioPlaybackUtils").e(e, "预先配置媒体音量路由失败")
                }
            } else if (forceSpeaker) {
                Timber.tag("AudioPlaybackUtils").d("🔊 强制扬声器播放模式 - 预先配置")
                try {
                    // 先释放蓝牙 SCO（如果已连接）
                    AudioPlaybackUtils.releaseScoForPlayback(context)

                    // 强制配置为通话模式 + 扬声器
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.isSpeakerphoneOn = true
                    // 等待 100ms，确保模式切换稳定
                    kotlinx.coroutines.delay(100)

                    Timber.tag("AudioPlaybackUtils").d("✅ 预先配置为强制扬声器播放")
                } catch (e: Exception) {
                    Timber.tag("AudioPlaybackUtils").e(e, "预先配置强制扬声器失败")
                }
            } else if (!AudioPlaybackUtils.hasBluetoothDevice(context)) {
                // 预先配置为扬声器播放
                try {
                    // 释放蓝牙 SCO（如果之前连接过）
                    AudioPlaybackUtils.releaseScoForPlayback(context)

                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.isSpeakerphoneOn = true
                    // 等待 100ms，确保模式切换稳定
                    kotlinx.coroutines.delay(100)

                    Timber.tag("AudioPlaybackUtils").d("✅ 预先配置为扬声器播放（无蓝牙设备）")
                } catch (e: Exception) {
                    Timber.tag("AudioPlaybackUtils").e(e, "预先配置扬声器失败")
                }
            } else {
                // A device is present, so the current route decides the profile; if it shows
                // neither SCO nor A2DP, no branch below runs and the mode is left unchanged.
                val (hasBluetoothSco, hasBluetoothA2dp) =
                    AudioPlaybackUtils.bluetoothScoAndA2dpFromRoute(audioManager)
                Timber.tag("AudioPlaybackUtils")
                    .d("🔍 蓝牙设备检测: SCO=$hasBluetoothSco, A2DP=$hasBluetoothA2dp")

                // SCO wins over A2DP when both are reported, but only if the platform allows SCO
                // outside a call.
                if (hasBluetoothSco && audioManager.isBluetoothScoAvailableOffCall) {
                    // 预先配置为蓝牙 SCO 播放
                    try {
                        val scoAvailable = AudioPlaybackUtils.prepareScoForPlayback(context)
                        // SCO 就绪时多等待一些时间，让路由切换完成
                        kotlinx.coroutines.delay(if (scoAvailable) 300 else 100)
                        audioManager.isSpeakerphoneOn = false
                        // If prepareScoForPlayback returns false, the flag stays false, and the
                        // listeners will not release SCO for this playback unless a later check
                        // sets it.
                        usingBluetoothAudio = scoAvailable

                        Timber.tag("AudioPlaybackUtils").d("✅ 预先配置为蓝牙 SCO 播放")
                    } catch (e: Exception) {
                        Timber.tag("AudioPlaybackUtils").e(e, "预先配置蓝牙失败")
                    }
                } else if (hasBluetoothA2dp) {
                    // 🔥 蓝牙 A2DP 设备：使用媒体音频模式（不需要 SCO）
                    try {
                        AudioPlaybackUtils.releaseScoForPlayback(context)
                        audioManager.mode = AudioManager.MODE_NORMAL
                        audioManager.isSpeakerphoneOn = false

                        // 等待 100ms，确保模式切换稳定
                        kotlinx.coroutines.delay(100)

                        Timber.tag("AudioPlaybackUtils").d("✅ 预先配置为蓝牙 A2DP 播放")
                    } catch (e: Exception) {
                        Timber.tag("AudioPlaybackUtils").e(e, "预先配置蓝牙失败")
                    }
                }
            }
        } else {
            // 同传 TTS：保留 SCO 采麦，使用通话路由
            Timber.tag("AudioPlaybackUtils").d("🔊 同传 TTS：保留 SCO 采麦，走 VOICE_COMMUNICATION + 眼镜首选输出")
            // Capture-route mode keeps SCO for the microphone, so no SCO release happens here and
            // usingBluetoothAudio stays false.
            audioManager.isSpeakerphoneOn = false
            if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                @Suppress("DEPRECATION")
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            }
            // These volumes are read only for the diagnostic log line; nothing is changed.
            val vcMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            val vcCur = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            val musicCur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            Timber.tag("AudioPlaybackUtils").d(
                "🔊 同传音量诊断 voice=$vcCur/$vcMax music=$musicCur"
            )
        }

        // A cancellation swallowed by a catch above ends the call here, before any player exists.
        releaseOnFailure(context, null, usingBluetoothAudio) { coroutineContext.ensureActive() }

        // Declared outside apply so the listeners can reach the session. It is assigned only after
        // start(), and the listeners null it after unregistering, so a second call finds nothing
        // to unregister.
        var routeSession: MediaPlaybackRouteGuard.Session? = null
        val mediaPlayer = MediaPlayer().apply {
            // Each step here that can throw runs through releaseOnFailure, which is given the
            // player and the SCO flag as they stand at that step.
            releaseOnFailure(context, this, usingBluetoothAudio) { setDataSource(file.absolutePath) }

            // The listeners are attached before prepare() and start(), so a playback that ends or
            // fails right after starting is still handled.
            setOnCompletionListener {
                routeSession?.unregister()
                routeSession = null

                // The flag is cleared before the launch, so each listener call starts at most one
                // SCO release. The release runs on the main dispatcher after the listener returns,
                // in a new scope not tied to this call.
                if (usingBluetoothAudio) {
                    usingBluetoothAudio = false
                    CoroutineScope(Dispatchers.Main).launch {
                        AudioPlaybackUtils.releaseScoAfterCompletion(context)
                    }
                }

                Timber.tag("AudioPlaybackUtils").d("✅ 音频播放完成")

                // The player is released inside the listener, so the instance returned by play()
                // is dead once completion or error has fired.
                try {
                    release()
                } catch (e: Exception) {
                    Timber.tag("AudioPlaybackUtils").e(e, "释放 MediaPlayer 失败")
                }

                try {
                    if (deleteOnComplete && file.exists()) {
                        file.delete()
                        Timber.tag("AudioPlaybackUtils").d("✅ 临时文件已删除")
                    }
                } catch (e: Exception) {
                    Timber.tag("AudioPlaybackUtils").e(e, "删除临时文件失败")
                }

                onCompletion?.invoke()
            }

            // Mirrors the completion cleanup but calls releaseScoAfterError. Returning true marks
            // the error as handled, which stops MediaPlayer from also calling the completion
            // listener.
            setOnErrorListener { _, what, extra ->
                routeSession?.unregister()
                routeSession = null

                if (usingBluetoothAudio) {
                    usingBluetoothAudio = false
                    CoroutineScope(Dispatchers.Main).launch {
                        AudioPlaybackUtils.releaseScoAfterError(context)
                    }
                }

                Timber.tag("AudioPlaybackUtils").e("❌ MediaPlayer 播放错误: what=$what, extra=$extra")

                try {
                    release()
                } catch (e: Exception) {
                    Timber.tag("AudioPlaybackUtils").e(e, "释放 MediaPlayer 失败")
                }

                try {
                    if (deleteOnComplete && file.exists()) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    Timber.tag("AudioPlaybackUtils").e(e, "删除临时文件失败")
                }

                onError?.invoke("播放错误: what=$what, extra=$extra")
                true
            }

            // Uses the same order as the pre-configuration. For example, preserve=false,
            // useMediaVolume=false and forceSpeaker=true gives USAGE_VOICE_COMMUNICATION, while a
            // device whose route shows A2DP only gives USAGE_MEDIA.
            val audioAttributes = when {
                preserveBluetoothCaptureRoute -> {
                    // 同传：保留通话 SCO 路由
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
                    // 强制扬声器模式：使用 VOICE_COMMUNICATION
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                }
                else -> {
                    // The route is read again here instead of reusing the earlier result, so the
                    // attributes follow the state after the settling delays.
                    if (AudioPlaybackUtils.hasBluetoothDevice(context)) {
                        val (hasBluetoothSco, _) =
                            AudioPlaybackUtils.bluetoothScoAndA2dpFromRoute(audioManager)
                        if (hasBluetoothSco && audioManager.isBluetoothScoAvailableOffCall) {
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
            // MediaPlayer applies audio attributes only if they are set before prepare(), so this
            // must stay ahead of the prepare step.
            setAudioAttributes(audioAttributes)
            // For the Bluetooth and no-device cases the log says "auto" instead of the usage
            // actually chosen.
            Timber.tag("AudioPlaybackUtils").d(
                "✅ 已设置 AudioAttributes usage=" + when {
                    preserveBluetoothCaptureRoute -> "VOICE_COMMUNICATION"
                    useMediaVolume -> "MEDIA"
                    forceSpeaker -> "VOICE_COMMUNICATION(speaker)"
                    else -> "auto"
                }
            )

            // prepare() blocks until the file is ready to play.
            releaseOnFailure(context, this, usingBluetoothAudio) { prepare() }
            Timber.tag("AudioPlaybackUtils").d("✅ MediaPlayer 已准备就绪")

            // 在 start 之前再次确认路由
            if (preserveBluetoothCaptureRoute) {
                // After prepare(), the route chosen at the start is applied again in the same
                // order, right before start(). In this branch that only restores communication
                // mode with the speaker off.
                audioManager.isSpeakerphoneOn = false
                if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
                    @Suppress("DEPRECATION")
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                }
                Timber.tag("AudioPlaybackUtils").d("✅ 再次确认同传 SCO 通话路由")
            } else if (useMediaVolume) {
                // Media-volume mode never keeps SCO, so SCO is released again and the flag
                // cleared, which leaves the listeners nothing to release.
                AudioPlaybackUtils.releaseScoForPlayback(context)
                usingBluetoothAudio = false
                audioManager.mode = AudioManager.MODE_NORMAL
                audioManager.isSpeakerphoneOn = forceSpeaker
                Timber.tag("AudioPlaybackUtils").d("✅ 再次确认媒体音量路由")
            } else if (forceSpeaker) {
                if (usingBluetoothAudio) {
                    AudioPlaybackUtils.releaseScoForPlayback(context)
                    usingBluetoothAudio = false
                }
                audioManager.isSpeakerphoneOn = true
                Timber.tag("AudioPlaybackUtils").d("✅ 再次确认扬声器路由")
            } else {
                if (AudioPlaybackUtils.hasBluetoothDevice(context)) {
                    val (hasBluetoothSco, hasBluetoothA2dp) =
                        AudioPlaybackUtils.bluetoothScoAndA2dpFromRoute(audioManager)
                    if (hasBluetoothSco && audioManager.isBluetoothScoAvailableOffCall) {
                        // SCO 尚未建立时再补一次
                        if (!usingBluetoothAudio) {
                            // Tries SCO again if the first attempt failed or never ran, for
                            // example when the route shows SCO only now. A true result makes the
                            // listeners release SCO later.
                            val ok = AudioPlaybackUtils.prepareScoForPlayback(context)
                            usingBluetoothAudio = ok
                        }
                        // 确保 audioManager 处于正确状态
                        releaseOnFailure(context, this, usingBluetoothAudio) { kotlinx.coroutines.delay(100) }
                        audioManager.isSpeakerphoneOn = false
                        Timber.tag("AudioPlaybackUtils").d("✅ 再次确认蓝牙 SCO 路由")
                    } else if (hasBluetoothA2dp) {
                        // Releases SCO only if this playback had brought it up, then switches to
                        // normal mode for A2DP media output.
                        if (usingBluetoothAudio) {
                            // 仅在正在使用 SCO 时才释放
                            AudioPlaybackUtils.releaseScoForPlayback(context)
                            usingBluetoothAudio = false
                        }
                        audioManager.mode = AudioManager.MODE_NORMAL
                        audioManager.isSpeakerphoneOn = false
                        // The flag is always false at this point, so false is passed directly.
                        releaseOnFailure(context, this, false) { kotlinx.coroutines.delay(50) }
                        Timber.tag("AudioPlaybackUtils").d("✅ 再次确认蓝牙 A2DP 路由")
                    }
                }
            }

            // 强制设置眼镜为默认输出
            if (preserveBluetoothCaptureRoute) {
                audioManager.isSpeakerphoneOn = false
                // Binds the glasses as preferred output before start so the first audio goes
                // there; keepRoute below repeats the same call.
                AssistantGlassesSfxRoute.bindPreferredGlassesOutput(
                    mp = this@apply,
                    context = context,
                    preferSco = true,
                    logTag = "AudioPlaybackUtils"
                )
            }

            // onPlaybackStart runs only if start() returns normally.
            releaseOnFailure(context, this, usingBluetoothAudio) { start() }
            Timber.tag("AudioPlaybackUtils").d("✅ 开始播放音频")
            onPlaybackStart?.invoke()

            val appContext = context.applicationContext
            // Only capture-route playback gets a restore callback, which rebinds the glasses
            // output after the guard restores the route; other modes pass null.
            val keepRoute: (() -> Unit)? = if (preserveBluetoothCaptureRoute) {
                {
                    AssistantGlassesSfxRoute.bindPreferredGlassesOutput(
                        mp = this@apply,
                        context = context,
                        preferSco = true,
                        logTag = "AudioPlaybackUtils"
                    )
                    Timber.tag("AudioPlaybackUtils").d("🔄 路由恢复后重绑眼镜输出")
                }
            } else {
                null
            }
            routeSession = MediaPlaybackRouteGuard.Session(
                appContext,
                playerProvider = { this },
                isPlaying = {
                    try {
                        // isPlaying throws IllegalStateException once the player is released or in
                        // an error state, which the listeners cause, so any throwable is read as
                        // not playing.
                        isPlaying
                    } catch (_: Throwable) {
                        false
                    }
                },
                onResumeAfterRouteRestore = keepRoute
            )
            // Registered only after start(), so if an earlier step throws there is no session to
            // clean up.
            routeSession?.register()
        }

        // The returned player is already playing, and its listeners handle its release.
        return mediaPlayer
    }
}
