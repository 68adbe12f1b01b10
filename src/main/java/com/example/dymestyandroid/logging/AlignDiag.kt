/*
 * Sends diagnostic messages to Timber at info level under fixed tags, with one helper per area
 * that forwards to i. preview shortens free text before it is put into a message.
 */
package com.example.dymestyandroid.logging

import timber.log.Timber

/**
 * 诊断日志：统一 tag，以 info 级别输出，并提供 preview 截断长文本。
 */
object AlignDiag {
    const val TAG_UTTERANCE = "VoiceRtc"
    const val TAG_HTTP = "HTTP"
    const val TAG_PAGE = "PAGE"
    const val TAG_TRANSLATION = "TRANSLATION_ALIGN"
    const val TAG_SCHEDULE = "SCHEDULE_OP"
    const val TAG_BIND = "BIND_ALIGN"
    const val TAG_LOSS = "LOSS_ALIGN"
    const val TAG_CLICK = "CLICK_ALIGN"

    fun i(tag: String, msg: String) {
        // The tag is cut to 64 characters and a blank tag falls back to App, the same rule the
        // daily-log tree applies.
        val safeTag = tag.take(64).ifBlank { "App" }
        // msg goes in as the argument to %s, so percent signs inside it are not read as format
        // specifiers.
        Timber.tag(safeTag).i("%s", msg)
    }

    fun utterance(msg: String) = i(TAG_UTTERANCE, "★KEY UTTERANCE_ALIGN $msg")
    fun translation(msg: String) = i(TAG_TRANSLATION, msg)
    fun schedule(msg: String) = i(TAG_SCHEDULE, msg)
    fun page(msg: String) = i(TAG_PAGE, msg)
    fun bind(msg: String) = i(TAG_BIND, msg)
    fun loss(msg: String) = i(TAG_LOSS, msg)
    fun http(msg: String) = i(TAG_HTTP, msg)
    fun click(msg: String) = i(TAG_CLICK, msg)

    /**
     * 换行替换为空格后只保留前 [max] 个字符，超长时标注原长度，防止超长文本刷屏。
     */
    fun preview(text: String?, max: Int = 120): String {
        if (text == null) return "<null>"
        val flat = text.replace('\n', ' ').replace('\r', ' ')
        if (flat.length <= max) return flat
        // With a 200-character text and max 120, the result is 120 characters followed by
        // …(len=200).
        return flat.take(max) + "…(len=${flat.length})"
    }
}
