/*
 * Stores language choices in one private SharedPreferences file, each under its own key: the
 * single-language recording language, the translation source and target languages plus speech
 * rate, and the dual-mode languages. Each save or clear opens the file, edits it, applies the
 * change asynchronously and logs it. Reads go straight to the file, so a value applied earlier in
 * the same process is visible at once. Only the recording language has a fallback, derived from
 * the system locale; the other getters return null when nothing is stored and leave the default to
 * the caller.
 */
package com.example.dymestyandroid.storage

import android.content.Context
import timber.log.Timber

/**
 * 语言偏好存储管理类
 * 负责保存和读取录音、翻译、Dual 场景下选择的语言
 */
object LanguagePrefs {
    private const val TAG = "LanguagePrefs"

    // 业务常量：SharedPreferences 文件名
    private const val SP_NAME = "language_settings"

    /** 【单语录音】专属key：录音语言（设置页） */
    private const val KEY_RECORDING_LANGUAGE = "recording_language"

    /** 【双语同传】专属key：源语言（翻译页-设置面板）- 独立存储，与单语录音完全隔离 */
    private const val KEY_TRANSLATION_FROM_LANGUAGE = "translation_from_language"

    /** 【双语同传】专属key：目标语言（翻译页-设置面板）- 独立存储，与单语录音完全隔离 */
    private const val KEY_TRANSLATION_TO_LANGUAGE = "translation_to_language"

    /** 翻译朗读语速，仅存本地 */
    private const val KEY_TRANSLATION_SPEECH_RATE = "translation_speech_rate"

    /** 【Dual同传】专属key：我方语言 */
    private const val KEY_DUAL_FROM_LANGUAGE = "dual_from_language"

    /** 【Dual同传】专属key：对方语言 */
    private const val KEY_DUAL_TO_LANGUAGE = "dual_to_language"

    /**
     * 保存【单语录音】（设置页）选中的语言（国际化支持格式）
     */
    fun saveRecordingLanguage(context: Context, languageCode: String) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // this call does not block.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_RECORDING_LANGUAGE, languageCode)
            .apply()
        Timber.tag(TAG).d("已保存录音语言：$languageCode（键：$KEY_RECORDING_LANGUAGE）")
    }

    /**
     * 读取【单语录音】（设置页）已保存的语言，未保存时按系统语言匹配
     */
    fun getSavedRecordingLanguage(context: Context): String {
        val saved = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .getString(KEY_RECORDING_LANGUAGE, null)

        // A stored empty or whitespace-only string counts as unsaved and triggers the locale
        // fallback.
        if (saved.isNullOrBlank()) {
            Timber.tag(TAG).d("未找到保存的录音语言，自动匹配系统语言")
            val systemConfig = context.resources.configuration
            // Only the first, highest-priority system locale is used; this locales API needs
            // Android 7.0 (API 24) or later.
            val systemLocale = systemConfig.locales.get(0) // 取第一个语言环境
            // Maps the bare language to a regional code. zh with country HK or TW gives zh-TW and
            // any other zh gives zh-CN; es gives es-US and pt gives pt-BR. The result is returned
            // but not saved, so it is worked out again on every call until a language is saved.
            return when (systemLocale.language) {
                "zh" -> if (systemLocale.country.equals("TW", true) || systemLocale.country.equals("HK", true)) "zh-TW" else "zh-CN"
                "en" -> "en-US"
                "ja" -> "ja-JP"
                "ko" -> "ko-KR"
                "fr" -> "fr-FR"
                "de" -> "de-DE"
                "es" -> "es-US"
                "pt" -> "pt-BR"
                "ru" -> "ru-RU"
                "it" -> "it-IT"
                "vi" -> "vi-VN"
                "th" -> "th-TH"
                else -> {
                    Timber.tag(TAG).d("系统语言 ${systemLocale.language} 未支持，默认使用英语")
                    "en-US"
                }
            }
        } else {
            Timber.tag(TAG).d("读取到已保存的录音语言：$saved")
            return saved
        }
    }

    /**
     * 清除【单语录音】（设置页）的语言设置
     */
    fun clearRecordingLanguage(context: Context) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_RECORDING_LANGUAGE)
            .apply()
        Timber.tag(TAG).d("已清除录音语言设置（键：$KEY_RECORDING_LANGUAGE）")
    }

    /**
     * 保存【双语同传】（翻译页-设置面板）选中的【源语言】
     */
    fun saveTranslationFromLanguage(context: Context, languageCode: String) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TRANSLATION_FROM_LANGUAGE, languageCode)
            .apply()
        Timber.tag(TAG).d("已保存翻译源语言：$languageCode（键：$KEY_TRANSLATION_FROM_LANGUAGE）")
    }

    /**
     * 读取【双语同传】（翻译页-设置面板）已保存的【源语言】
     */
    fun getSavedTranslationFromLanguage(context: Context): String? {
        val saved = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TRANSLATION_FROM_LANGUAGE, null)

        if (saved.isNullOrBlank()) {
            Timber.tag(TAG).d("未找到保存的翻译源语言，将使用业务层默认值")
        } else {
            Timber.tag(TAG).d("读取到已保存的翻译源语言：$saved")
        }
        // Unlike the recording getter, this one returns a blank stored value as is; only the log
        // message treats it like absence.
        return saved
    }

    /**
     * 保存【双语同传】（翻译页-设置面板）选中的【目标语言】
     */
    fun saveTranslationToLanguage(context: Context, languageCode: String) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TRANSLATION_TO_LANGUAGE, languageCode)
            .apply()
        Timber.tag(TAG).d("已保存翻译目标语言：$languageCode（键：$KEY_TRANSLATION_TO_LANGUAGE）")
    }

    /**
     * 读取【双语同传】（翻译页-设置面板）已保存的【目标语言】
     */
    fun getSavedTranslationToLanguage(context: Context): String? {
        val saved = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TRANSLATION_TO_LANGUAGE, null)

        if (saved.isNullOrBlank()) {
            Timber.tag(TAG).d("未找到保存的翻译目标语言，将使用业务层默认值")
        } else {
            Timber.tag(TAG).d("读取到已保存的翻译目标语言：$saved")
        }
        return saved
    }

    /** 保存翻译朗读语速；传 null 或非有限值表示移除缓存 */
    fun saveTranslationSpeechRate(context: Context, speechRate: Double?) {
        val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        // Null, NaN and both infinities remove the key, so a later read returns null instead of an
        // unusable rate.
        if (speechRate == null || speechRate.isInfinite() || speechRate.isNaN()) {
            prefs.edit().remove(KEY_TRANSLATION_SPEECH_RATE).apply()
            Timber.tag(TAG).d("已清除翻译语速缓存（键：$KEY_TRANSLATION_SPEECH_RATE）")
        } else {
            // The rate is stored as a Float, so precision drops: 1.1 is saved and comes back from
            // the getter as about 1.100000023841858.
            prefs.edit().putFloat(KEY_TRANSLATION_SPEECH_RATE, speechRate.toFloat()).apply()
            Timber.tag(TAG).d("已保存翻译语速：$speechRate（键：$KEY_TRANSLATION_SPEECH_RATE）")
        }
    }

    /** 未保存或值无效时返回 null */
    fun getSavedTranslationSpeechRate(context: Context): Double? {
        val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        // contains is checked first because getFloat always needs a default and would otherwise
        // hide whether the key exists.
        if (!prefs.contains(KEY_TRANSLATION_SPEECH_RATE)) {
            Timber.tag(TAG).d("未找到翻译语速缓存，将使用业务层默认值")
            return null
        }
        // The NaN default applies only if the key disappears between the two reads; a finite
        // stored value is widened back to Double.
        val v = prefs.getFloat(KEY_TRANSLATION_SPEECH_RATE, Float.NaN)
        if (v.isNaN() || v.isInfinite()) return null
        Timber.tag(TAG).d("读取到翻译语速：$v")
        return v.toDouble()
    }

    /**
     * 清除【双语同传】（翻译页-设置面板）的【源语言】+【目标语言】+【语速】设置
     */
    fun clearTranslationLanguages(context: Context) {
        // All three removals go through one editor, so they are applied together in a single
        // write.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TRANSLATION_FROM_LANGUAGE)
            .remove(KEY_TRANSLATION_TO_LANGUAGE)
            .remove(KEY_TRANSLATION_SPEECH_RATE)
            .apply()
        Timber.tag(TAG).d("已清除翻译场景语言设置（源语言+目标语言+语速）")
    }

    /**
     * 保存【Dual同传】选中的【我方语言】
     */
    fun saveDualFromLanguage(context: Context, languageCode: String) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DUAL_FROM_LANGUAGE, languageCode)
            .apply()
        Timber.tag(TAG).d("已保存Dual我方语言：$languageCode（键：$KEY_DUAL_FROM_LANGUAGE）")
    }

    /**
     * 读取【Dual同传】已保存的【我方语言】
     */
    fun getSavedDualFromLanguage(context: Context): String? {
        val saved = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DUAL_FROM_LANGUAGE, null)

        if (saved.isNullOrBlank()) {
            Timber.tag(TAG).d("未找到Dual我方语言，将使用业务层默认值")
        } else {
            Timber.tag(TAG).d("读取到Dual我方语言：$saved")
        }
        return saved
    }

    /**
     * 保存【Dual同传】选中的【对方语言】
     */
    fun saveDualToLanguage(context: Context, languageCode: String) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_DUAL_TO_LANGUAGE, languageCode)
            .apply()
        Timber.tag(TAG).d("已保存Dual对方语言：$languageCode（键：$KEY_DUAL_TO_LANGUAGE）")
    }

    /**
     * 读取【Dual同传】已保存的【对方语言】
     */
    fun getSavedDualToLanguage(context: Context): String? {
        val saved = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .getString(KEY_DUAL_TO_LANGUAGE, null)

        if (saved.isNullOrBlank()) {
            Timber.tag(TAG).d("未找到Dual对方语言，将使用业务层默认值")
        } else {
            Timber.tag(TAG).d("读取到Dual对方语言：$saved")
        }
        return saved
    }

    /**
     * 清除【Dual同传】的语言设置（我方语言+对方语言）
     */
    fun clearDualLanguages(context: Context) {
        // Only the two dual-mode keys are removed; the recording and translation keys in the same
        // file stay.
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_DUAL_FROM_LANGUAGE)
            .remove(KEY_DUAL_TO_LANGUAGE)
            .apply()
        Timber.tag(TAG).d("已清除Dual场景语言设置（我方+对方）")
    }
}
