/*
 * Intent action and extra keys shared across the assistant flow. Senders and receivers must use
 * these exact strings; the voice interaction session sets EXTRA_AUTO_START_CONVERSATION to true.
 */
package com.example.dymestyandroid.assistant

const val ACTION_DISMISS_FOR_BLE_RECORD = "com.rennorio.dymestyandroid.action.DISMISS_FOR_BLE_RECORD"

const val ACTION_DISMISS_FOR_TRANSLATION_HANDOFF = "com.rennorio.dymestyandroid.action.DISMISS_FOR_TRANSLATION_HANDOFF"

const val EXTRA_FROM_INTELLIGENT_ASSISTANT_HANDOFF = "from_intelligent_assistant_handoff"

/** 语音唤醒打开 [AssistFallbackActivity] 时的 extra，表示是否自动开始语音对话 */
const val EXTRA_AUTO_START_CONVERSATION = "auto_start_conversation"

const val ACTION_EXIT_INTELLIGENT_ASSISTANT_THEN_OPEN_FALLBACK =
    "com.rennorio.dymestyandroid.action.EXIT_INTELLIGENT_ASSISTANT_THEN_OPEN_FALLBACK"

const val ACTION_ASSIST_FALLBACK_OPENED = "com.rennorio.dymestyandroid.action.ASSIST_FALLBACK_OPENED"
