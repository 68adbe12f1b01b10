/*
 * Plays a bundled raw sound once through the alarm audio stream, accepting calls from any thread
 * and doing the work on the main thread. playOnMainThread resolves the resource, raises a low
 * alarm volume while remembering the old value in savedAlarmVolume, and starts a MediaPlayer.
 * Creation failure, completion, playback error and an exception during setup each release the
 * player and any loudness effect and then restore the volume.
 */
package com.example.dymestyandroid.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.example.dymestyandroid.R
import java.util.Locale
import timber.log.Timber

/**
 * 日程提醒铃声在 App 进程内的短时播放器。
 * 播放期间临时抬高 alarm 音量，播放结束或出错后恢复。
 */
object ScheduleReminderSoundPlayer {

    private const val TAG = "ScheduleReminderSound"

    /**
     * Bound to the main looper so that playback setup and writes to savedAlarmVolume all happen on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 在任意线程触发；MediaPlayer 在主线程创建/播放。
     */
    fun play(context: Context, soundResourceName: String) {
        mainHandler.post {
            // The application context is used so the posted work does not hold on to the caller's
            // context.
            playOnMainThread(context.applicationContext, soundResourceName)
        }
    }

    /** 仅在通过 [mainHandler.post] 调用时主线程独占改写 */
    @Volatile
    private var savedAlarmVolume: Int? = null

    private fun playOnMainThread(context: Context, soundResourceName: String) {
        val rawResId = resolveRawResId(context, soundResourceName)
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // The volume is raised before the player exists, so every exit below, including a failed
        // create, must call restoreAlarmVolume.
        boostAlarmVolumeIfNeeded(am)

        val player: MediaPlayer? = MediaPlayer.create(context, rawResId)
        if (player == null) {
            Timber.tag(TAG).e("MediaPlayer 创建失败 res=$soundResourceName")
            restoreAlarmVolume(am)
            return
        }
        var loudness: LoudnessEnhancer? = null
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            player.isLooping = false
            player.setVolume(1.0f, 1.0f)
            // Releases the enhancer before the player it is attached to, then restores the saved
            // volume.
            player.setOnCompletionListener {
                try {
                    loudness?.release()
                } catch (_: Throwable) {
                }
                try {
                    it.release()
                } catch (_: Throwable) {
                }
                restoreAlarmVolume(am)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and cleanup runs once.
            player.setOnErrorListener { mp, _, _ ->
                try {
                    loudness?.release()
                } catch (_: Throwable) {
                }
                try {
                    mp.release()
                } catch (_: Throwable) {
                }
                restoreAlarmVolume(am)
                true
            }
            player.start()
            // Assigned after start; both listeners read this variable when they fire, so they
            // release the enhancer only if it was set by then.
            loudness = attachXiaomiLoudness(player.audioSessionId)
            Timber.tag(TAG).i("播放日程提醒铃声 res=$soundResourceName rawId=$rawResId")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "%s", "播放失败 res=$soundResourceName: ${e.message}")
            try {
                loudness?.release()
            } catch (_: Throwable) {
            }
            try {
                player.release()
            } catch (_: Throwable) {
            }
            restoreAlarmVolume(am)
        }
    }

    private fun resolveRawResId(context: Context, soundResourceName: String): Int {
        // getIdentifier returns 0 when no raw resource has this name, which leads to the English
        // fallback.
        val id = context.resources.getIdentifier(soundResourceName, "raw", context.packageName)
        if (id != 0) return id
        val fallback = context.resources.getIdentifier("reminder_sound_en", "raw", context.packageName)
        return if (fallback != 0) {
            fallback
        } else {
            R.raw.reminder_sound_en
        }
    }

    private const val MIN_ALARM_VOLUME_RATIO = 0.85f

    /** alarm 音量低于最大值的 85% 时临时抬高，并记下原值以便恢复。 */
    private fun boostAlarmVolumeIfNeeded(am: AudioManager?) {
        if (am == null) return
        try {
            val cur = am.getStreamVolume(AudioManager.STREAM_ALARM)
            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // Example: max 7 gives 5.95, truncated to 5, so a current volume of 3 is raised to 5;
            // for max 1 the product truncates to 0 and coerceIn lifts it to 1.
            val target = (max * MIN_ALARM_VOLUME_RATIO).toInt().coerceIn(1, max)
            if (cur < target) {
                // Saved only when a boost happens, so restoring does nothing if the volume was
                // already high enough.
                savedAlarmVolume = cur
                am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0)
                Timber.tag(TAG).d("临时抬高 alarm 音量 $cur -> $target (max=$max)")
            }
        } catch (t: Throwable) {
            Timber.tag(TAG).w("抬高 alarm 音量失败: ${t.message}")
        }
    }

    private fun restoreAlarmVolume(am: AudioManager?) {
        val saved = savedAlarmVolume ?: return
        // Cleared before the null check on am, so one saved value is restored at most once.
        savedAlarmVolume = null
        if (am == null) return
        try {
            am.setStreamVolume(AudioManager.STREAM_ALARM, saved, 0)
            Timber.tag(TAG).d("已恢复 alarm 音量=$saved")
        } catch (t: Throwable) {
            Timber.tag(TAG).w("恢复 alarm 音量失败: ${t.message}")
        }
    }

    /**
     * setTargetGain takes millibels, so this is 36 dB of gain.
     */
    private const val XIAOMI_LOUDNESS_MB = 3600

    /** 仅小米 / Redmi / POCO 机型挂载 LoudnessEnhancer 增益；失败时返回 null。 */
    private fun attachXiaomiLoudness(audioSessionId: Int): LoudnessEnhancer? {
        if (audioSessionId <= 0) return null
        val m = Build.MANUFACTURER.lowercase(Locale.US)
        // Lowercased with a fixed locale so the match does not depend on the device language.
        if (m != "xiaomi" && m != "redmi" && m != "poco") return null
        return try {
            LoudnessEnhancer(audioSessionId).apply {
                enabled = true
                setTargetGain(XIAOMI_LOUDNESS_MB)
            }
        } catch (t: Throwable) {
            Timber.tag(TAG).w("LoudnessEnhancer 不可用: ${t.message}")
            null
        }
    }
}
