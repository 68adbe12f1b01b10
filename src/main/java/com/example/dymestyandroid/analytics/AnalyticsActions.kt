/*
 * Holds the fixed strings that analytics reports use as action identifiers and page names, grouped
 * by feature in nested objects so callers pass a named constant rather than a literal. Almost
 * every member is a compile-time constant. Three functions are the exceptions: Page.enter and
 * Page.leave ignore their argument and return the shared page identifiers, and Calendar.scheduleOp
 * builds a schedule_* identifier from an operation type. Several strings repeat across groups, for
 * example "summary_copy", "regenerate" and "open_ai_chat". The string alone therefore does not
 * reveal which group emitted an event.
 */
package com.example.dymestyandroid.analytics

import java.util.Locale

/**
 * 标准化的 action_id 常量集合。
 *
 * 业务层使用常量，禁止散落字符串，确保上报语义统一。
 */
object AnalyticsActions {

    /**
     * These two identifiers sit at the top level and are shared by every page, so the page itself
     * has to be carried by something other than the action id.
     */
    const val ENTER_PAGE = "enter_page"
    const val LEAVE_PAGE = "leave_page"
    object Page {
        /**
         * Both functions return the same constant for any input; for example,
         * enter("HomeViewController") and enter("CalendarViewController") both yield "enter_page".
         * The page argument does not appear in the result.
         */
        fun enter(page: String): String = ENTER_PAGE
        fun leave(page: String): String = LEAVE_PAGE
    }

    /**
     * Covers more than the recording lifecycle: it also holds list and detail page actions,
     * summary and export, cloud download and the AI paragraph-correction flow. Within this object,
     * its own page identifiers are grouped together.
     */
    object Record {
        // 录音生命周期
        const val START_RECORD = "start_record"
        /**
         * Pause and resume have their own identifiers. A session can therefore report several
         * pause/resume pairs between one start_record and one stop_record.
         */
        const val PAUSE_RECORD = "pause_record"
        const val RESUME_RECORD = "resume_record"
        const val STOP_RECORD = "stop_record"
        /** 停止录制时的补救处理 */
        const val RECORD_STOP_SALVAGED = "record_stop_salvaged"
        /** 检测到本地待合成 PCM（上一次未合并），尝试恢复合成 */
        const val PENDING_RECORDING_DETECTED = "pending_recording_detected"
        /** 自动开始录音被跳过 */
        const val AUTO_START_SKIPPED = "auto_start_skipped"
        /** 眼镜端开始录音 */
        const val GLASSES_START_RECORD = "glasses_start_record"
        /** 眼镜端停止录音 */
        const val GLASSES_STOP_RECORD = "glasses_stop_record"
        /**
         * record_fail has no field list here, unlike the salvage and desync identifiers below that
         * document their fields.
         */
        const val RECORD_FAIL = "record_fail"
        /**
         * The save and discard outcomes for automatic segments are separate identifiers rather
         * than one identifier with a result field.
         */
        const val AUTO_SEGMENT_SAVE = "auto_segment_save"
        const val AUTO_SEGMENT_DISCARD = "auto_segment_discard"
        const val SAVE_SUCCESS = "save_success"

        // 导入
        const val IMPORT_LOCAL = "import_local"

        // AI 聊天
        const val OPEN_AI_CHAT = "open_ai_chat"

        // 录音列表页按钮（视图层 tap）
        const val IMPORT_LOCAL_CLICK = "import_local_click"

        // 录音列表 pending / failed
        const val RECORD_SHORT_WALL_BUT_FILE_KEPT = "record_short_wall_but_file_kept"

        /** 停止录音时的短会话丢弃 */
        const val RECORD_SHORT_DISCARD = "record_short_discard"

        /** 启动恢复时发现意外中断的录音文件（审计），字段：duration_sec, total_bytes, mode, file */
        const val RECORD_SESSION_SALVAGED = "record_session_salvaged"

        /** 检测到录音 UI 滞留但实际未录制，自愈清理，字段：last_page */
        const val RECORD_UI_DESYNC_RESET = "record_ui_desync_reset"

        // 编辑 / 复制
        const val TRANSCRIPT_EDIT_CLICK = "transcript_edit_click"
        /**
         * Same string as Translation.CONTENT_COPY. Reports from the recording and translation
         * screens collide unless a page or other field tells them apart.
         */
        const val CONTENT_COPY = "content_copy"
        // AI 生成入口
        const val CONTENT_GENERATE_CLICK = "content_generate_click"
        // 动作上报
        const val SUMMARY_COPY = "summary_copy"
        /**
         * These summary identifiers carry exactly the same strings as the ones in Translation.
         * Changing one set without the other makes the two screens report different names for the
         * same action.
         */
        const val SUMMARY_MODE_SELECT = "summary_mode_select"
        const val SUMMARY_GENERATE_START = "summary_generate_start"
        const val SUMMARY_GENERATE_RESULT = "summary_generate_result"
        const val EXPORT_SUMMARY = "export_summary"
        const val EXPORT_CONTENT = "export_content"
        const val EXPORT_AUDIO = "export_audio"
        /**
         * Edit start and edit commit are separate identifiers. An edit that is abandoned produces
         * a start with no matching commit.
         */
        const val CONTENT_EDIT_START = "content_edit_start"
        const val CONTENT_EDIT_COMMIT = "content_edit_commit"

        // 云端录音下载
        const val RECORD_CLOUD_DOWNLOAD_CLICK = "record_cloud_download_click"
        /**
         * The download identifiers cover click, already-downloaded, pause, resume, cancel, success
         * and fail. One download can emit several of them in sequence.
         */
        const val RECORD_CLOUD_DOWNLOAD_ALREADY = "record_cloud_download_already"
        const val RECORD_CLOUD_DOWNLOAD_PAUSE = "record_cloud_download_pause"
        const val RECORD_CLOUD_DOWNLOAD_RESUME = "record_cloud_download_resume"
        const val RECORD_CLOUD_DOWNLOAD_CANCEL = "record_cloud_download_cancel"
        const val RECORD_CLOUD_DOWNLOAD_SUCCESS = "record_cloud_download_success"
        const val RECORD_CLOUD_DOWNLOAD_FAIL = "record_cloud_download_fail"

        // 页面标识
        const val PAGE_RECORDING = "AIRecordingViewController"
        /**
         * Page identifiers here are class-style names, not snake_case. One of them names the
         * application entry point rather than a screen.
         */
        const val PAGE_RECORD_DETAIL = "RecordDetailViewController"
        const val PAGE_RECORD_LIST = "RecordingListViewController"
        const val PAGE_DOWNLOAD_LIST = "DownloadListViewController"
        const val PAGE_AI_CORRECT_REVIEW = "AICorrectReviewViewController"
        const val PAGE_APP_DELEGATE = "AppDelegate"

        // AI 文段纠错
        /** 用户点「开始纠错」，字段：session_id, paragraph_count */
        const val AI_CORRECT_START = "ai_correct_start"
        /** 分析完成回到原文可审核态，字段：proposal_count, elapsed_ms */
        const val AI_CORRECT_READY = "ai_correct_ready"
        /** 全部采纳整体替换，字段：session_id */
        const val AI_CORRECT_ACCEPT_ALL = "ai_correct_accept_all"
        /** 悬浮层点「替换」单条采纳，字段：index, accepted_count */
        const val AI_CORRECT_ACCEPT_ONE = "ai_correct_accept_one"
        /** 悬浮层点「保持错误」单条拒绝，字段：index, accepted_count */
        const val AI_CORRECT_REJECT_ONE = "ai_correct_reject_one"
        /** 保存事务成功，字段：session_id，accepted_count, rejected_count, custom, total_ms */
        const val AI_CORRECT_APPLY = "ai_correct_apply"

        /** 本次保存采纳的总处理数，字段：record_id, count */
        const val AI_CORRECT_INDIVIDUAL_REPLACE_COUNT = "ai_correct_individual_replace_count"
        /** 本次错误数（进入 review 纠错数），字段：record_id, count */
        const val AI_CORRECT_ERROR_COUNT = "ai_correct_error_count"
        /** 展开错误卡补充证据，字段：idx, mode */
        const val AI_CORRECT_EVIDENCE = "ai_correct_evidence"
        /** 用户自定义输入胜出，字段：idx */
        const val AI_CORRECT_CUSTOM = "ai_correct_custom"
        /** 用户重新分析，字段：session_id, custom */
        const val AI_CORRECT_REANALYZE = "ai_correct_reanalyze"
        /** 放弃纠错，字段：session_id, state */
        const val AI_CORRECT_DISCARD = "ai_correct_discard"
        /** 原文字区点击回退到上一步，字段：session_id */
        const val AI_CORRECT_REVERT = "ai_correct_revert"
        /** 重试（进入到上一步），字段：session_id */
        const val AI_CORRECT_RETRY = "ai_correct_retry"
    }

    /**
     * Each permission has a request identifier and a matching result identifier. open_settings is
     * shared by all permissions, so the setting it concerns is not in the string.
     */
    object Permission {
        const val REQUEST_MIC = "request_mic"
        const val RESULT_MIC = "result_mic"
        const val REQUEST_BLE = "request_ble"
        const val RESULT_BLE = "result_ble"
        const val REQUEST_CALENDAR = "request_calendar"
        const val RESULT_CALENDAR = "result_calendar"
        const val REQUEST_NOTIFICATION = "request_notification"
        const val RESULT_NOTIFICATION = "result_notification"
        const val OPEN_SETTINGS = "open_settings"
    }

    /**
     * Pairing has start, fail and success identifiers. Connection state changes and unbinding are
     * reported separately.
     */
    object Device {
        const val BLE_PAIR_START = "ble_pair_start"
        const val BLE_PAIR_FAIL = "ble_pair_fail"
        const val BLE_UNBIND = "ble_unbind"
        const val BLE_CONNECTED = "ble_connected"
        const val BLE_DISCONNECTED = "ble_disconnected"
        /** 配对成功，字段：device_id, variant（普通配对/切换/未绑定） */
        const val BLE_PAIR_SUCCESS = "ble_pair_success"
    }

    /**
     * Mixes streaming lifecycle, playback, text-to-speech choices, reconnect and idle handling
     * with summary and copy actions. Some of these share strings with Record and Assistant.
     */
    object Translation {
        // 流程
        const val START_STREAMING = "start_streaming"
        const val START_FAIL = "start_fail"
        const val STOP_STREAMING = "stop_streaming"
        const val STREAMING_READY = "streaming_ready"
        /**
         * "playback_toggle" is also Assistant.PLAYBACK_TOGGLE.
         */
        const val PLAYBACK_TOGGLE = "playback_toggle"
        const val PLAY_SUCCESS = "play_success"
        const val PLAY_FAILED = "play_failed"
        const val TTS_VOICE_SELECT = "tts_voice_select"
        const val TTS_PLAYBACK_SPEED_SELECT = "tts_playback_speed_select"
        const val CLOUD_PLAY_SUCCESS = "cloud_play_success"
        const val CLOUD_PLAY_FAILED = "cloud_play_failed"
        /**
         * Reconnect outcomes and ws_disconnect are separate identifiers from stop_streaming. A
         * lost socket is thus distinguishable from a user-initiated stop.
         */
        const val RECONNECT_OK = "reconnect_ok"
        const val RECONNECT_FAIL = "reconnect_fail"
        const val WS_DISCONNECT = "ws_disconnect"
        const val IDLE_TIMEOUT = "idle_timeout"

        // 摘要
        const val SUMMARY_GENERATE_START = "summary_generate_start"
        const val SUMMARY_MODE_SELECT = "summary_mode_select"
        const val SUMMARY_GENERATE_RESULT = "summary_generate_result"
        const val SUMMARY_COPY = "summary_copy"

        // 非 tap 行为（视图层只负责采集）
        const val CONTENT_COPY = "content_copy"

        // 结果页：AI 聊天入口
        const val OPEN_AI_CHAT = "open_ai_chat"

        // 统一页面标识
        const val PAGE_STREAMING = "TranslationScreen"
        /**
         * Page names here mix screen-style and view-controller-style identifiers.
         */
        const val PAGE_DUAL = "DualScreen"
        const val PAGE_DETAIL = "TranslationDetailViewController"
    }

    /**
     * Page identifiers in this group include manager names as well as screens, so not every PAGE_
     * value names a visible page.
     */
    object Assistant {
        // 页面标识
        const val PAGE_CALL = "AssistantCallViewController"
        const val PAGE_CONVERSATION = "ConversationViewController"
        const val PAGE_AI_CONVERSATION_MANAGER = "AIConversationManager"
        const val PAGE_SESSION_MANAGER = "RealtimeVoiceSessionManager"
        const val PAGE_ASSIST_FALLBACK = "AssistFallbackActivity"

        // 通话页进出
        const val CALL_PAGE_ENTER = "call_page_enter"
        const val CALL_PAGE_LEAVE = "call_page_leave"

        // 会话开始
        const val START_BY_BUTTON = "start_by_button"
        /**
         * Three distinct start triggers (button, Siri, automatic) are followed by a separate start
         * outcome, ok or fail.
         */
        const val START_BY_SIRI = "start_by_siri"
        const val AUTO_START = "auto_start"
        const val SESSION_START_OK = "session_start_ok"
        const val SESSION_START_FAIL = "session_start_fail"

        // 会话结束
        const val ENDING_START = "ending_start"
        /**
         * Session end is split by who ended it: button, agent, server, or idle connection.
         * ending_start marks the beginning of the ending phase before any of these.
         */
        const val END_BY_BUTTON = "end_by_button"
        const val END_BY_AGENT = "end_by_agent"
        const val END_BY_SERVER = "end_by_server"
        const val END_BY_CONNECT_IDLE = "end_by_connect_idle"

        // RTC
        const val RTC_JOIN_OK = "rtc_join_ok"
        /**
         * RTC join success, join failure and leave are reported apart from session start and end.
         */
        const val RTC_JOIN_FAIL = "rtc_join_fail"
        const val RTC_LEAVE = "rtc_leave"

        // 状态变化
        const val STATUS_IDLE = "status_idle"
        /**
         * One identifier per status value rather than a single status-change identifier with a
         * field.
         */
        const val STATUS_CONNECTING = "status_connecting"
        const val STATUS_ACTIVE = "status_active"
        const val STATUS_RECONNECTING = "status_reconnecting"
        const val STATUS_ENDED = "status_ended"
        const val STATUS_ERROR = "status_error"

        // 交互
        const val MIC_MUTE_TOGGLE = "mic_mute_toggle"
        /**
         * Several interaction identifiers here have the same strings as in AiChat, including
         * regenerate, message_copy, tts_play, tts_stop and the user message edit pair.
         */
        const val PLAYBACK_TOGGLE = "playback_toggle"
        const val PLAYBACK_COMPLETE = "playback_complete"
        const val ASSISTANT_SKILL_TAP = "assistant_skill_tap"
        const val QUICK_PROMPT_TAP = "quick_prompt_tap"
        const val REGENERATE = "regenerate"
        const val MESSAGE_COPY = "message_copy"
        const val TTS_PLAY = "tts_play"
        const val TTS_STOP = "tts_stop"
        const val USER_MESSAGE_EDIT_START = "user_message_edit_start"
        const val USER_MESSAGE_EDIT_COMMIT = "user_message_edit_commit"
    }

    /**
     * loss_alert_toggle carries no documented fields. The other four identifiers share is_reentry,
     * with either has_baseline_already or trigger as the second field.
     */
    object Notification {
        const val LOSS_ALERT_TOGGLE = "loss_alert_toggle"
        /** 弹窗「训练基线」按钮点击。字段：is_reentry(bool), has_baseline_already(bool) */
        const val LOSS_ALERT_BASELINE_SET = "loss_alert_baseline_set"
        /** 弹窗「校准断连阈值」按钮点击。字段：is_reentry(bool), has_baseline_already(bool) */
        const val LOSS_ALERT_CALIBRATE = "loss_alert_calibrate"
        /** 弹窗「跳过」按钮点击。字段：is_reentry(bool), has_baseline_already(bool) */
        const val LOSS_ALERT_SKIP = "loss_alert_skip"
        /** 弹窗被触发（自动或手动）。字段：is_reentry(bool), trigger(string: first_time/manual_tap) */
        const val LOSS_ALERT_TRIGGER = "loss_alert_trigger"
    }

    /**
     * Only a page identifier; its scene field separates the history and preference entry points.
     */
    object Loss {
        /** LossAlert 弹窗页面。字段：scene(history_direct/preference) */
        const val PAGE = "LossAlertViewController"
    }

    /**
     * Message center page plus per-message open and mark-read. mark_read covers both single and
     * all, per its comment.
     */
    object Message {
        /** 消息中心页被用户切到前台 */
        const val PAGE = "MessageViewController"
        /** 列表单条被点击 */
        const val OPEN_MESSAGE = "open_message"
        /** 标记已读（单条 / 全部） */
        const val MARK_READ = "mark_read"
    }

    /**
     * Purchase and restore each have start, success and fail. Only purchase has a cancel
     * identifier.
     */
    object Billing {
        /** 点击开通 / 续费 */
        const val PURCHASE_START = "purchase_start"
        /** 购买成功 */
        const val PURCHASE_SUCCESS = "purchase_success"
        /** 购买失败 */
        const val PURCHASE_FAIL = "purchase_fail"
        /** 购买过程中被用户取消 */
        const val PURCHASE_CANCEL = "purchase_cancel"
        /** 点击恢复购买 */
        const val RESTORE_START = "restore_start"
        /** 恢复成功 */
        const val RESTORE_SUCCESS = "restore_success"
        /** 恢复失败 */
        const val RESTORE_FAIL = "restore_fail"
    }

    /**
     * The two log upload identifiers are CamelCase strings, unlike the snake_case action
     * identifiers elsewhere.
     */
    object Feedback {
        /** 提交反馈按钮点击 */
        const val SUBMIT_FEEDBACK = "submit_feedback"
        /** 日志上传成功 */
        const val LOG_UPDATE_SUS = "LogUpdateSus"
        /** 日志上传失败 */
        const val LOG_UPDATE_FAIL = "LogUpdateFail"
    }

    /**
     * Launch, background and foreground share last_page. Only background and foreground add
     * duration_sec.
     */
    object App {
        /** 冷启动，字段：last_page */
        const val APP_LAUNCH = "app_launch"
        /** 应用切到后台。字段：last_page, duration_sec */
        const val APP_BACKGROUND = "app_background"
        /** 应用从后台回到前台。字段：last_page, duration_sec */
        const val APP_FOREGROUND = "app_foreground"

        // App 内页面名称（enter/leave_page 的 page_name 取值）
        const val PAGE_HOME = "HomeViewController"
        /**
         * These page names are the page_name values for the shared enter_page/leave_page
         * identifiers.
         */
        const val PAGE_SEARCH = "SearchViewController"
        const val PAGE_SETTINGS = "SettingViewController"
        const val PAGE_PLAN = "PlanViewController"
        const val PAGE_PERSONAL = "PersonalViewController"
        /** 设备信息页 */
        const val PAGE_DEVICE_INFO = "DeviceInfoViewController"
        /** 反馈页 */
        const val PAGE_FEEDBACK = "FeedbackViewController"
    }

    /**
     * Actions are grouped by send path, history sidebar, session actions, text-mode and voice-mode
     * interaction, and prompts.
     */
    object AiChat {
        /** 会话页 */
        const val PAGE = "AIChatViewController"

        // 发送链路
        const val SEND_MESSAGE = "send_message"
        /**
         * A sent message and its reply outcome are separate identifiers, so a send without a later
         * reply result is visible.
         */
        const val MESSAGE_REPLY_RESULT = "message_reply_result"

        // 历史侧边栏
        const val OPEN_HISTORY = "open_history"
        const val SELECT_HISTORY_SESSION = "select_history_session"
        const val SELECT_HISTORY_SEARCH_HIT = "select_history_search_hit"

        // 会话动作
        const val NEW_CHAT = "new_chat"
        const val REGENERATE = "regenerate"
        const val STOP_GENERATION = "stop_generation"

        // 文本模式交互
        const val USER_MESSAGE_EDIT_START = "user_message_edit_start"
        const val USER_MESSAGE_EDIT_COMMIT = "user_message_edit_commit"
        const val MESSAGE_COPY = "message_copy"
        const val TTS_PLAY = "tts_play"
        const val TTS_STOP = "tts_stop"

        // 语音模式交互
        const val TOGGLE_INPUT_MODE = "toggle_input_mode"
        /**
         * A voice recording ends in either cancel or send. The speech-to-text result is reported
         * as its own identifier.
         */
        const val VOICE_RECORD_START = "voice_record_start"
        const val VOICE_RECORD_CANCEL = "voice_record_cancel"
        const val VOICE_RECORD_SEND = "voice_record_send"
        const val VOICE_STT_RESULT = "voice_stt_result"

        // 提示/引导
        const val QUICK_PROMPT_TAP = "quick_prompt_tap"
        const val SUGGESTION_CLICK = "suggestion_click"
    }

    /**
     * scheduleOp lowercases with Locale.ROOT so matching does not depend on device locale.
     * "Create" and "CREATE" both give "schedule_create". Any other value keeps its original
     * casing, so "Move" gives "schedule_Move".
     */
    object Calendar {
        /** 日历页（我的日程）切到前台 */
        const val PAGE = "CalendarViewController"
        /** 添加邮箱页面切到前台 */
        const val PAGE_ADD_MAIL = "AddMailAccountViewController"
        /** 第三方日历账号页面切到前台 */
        const val PAGE_THIRD_ACCOUNTS = "ThirdAccountsViewController"
        /** 日程写操作（create / update / delete）。字段：op_type（create/update/delete），source（mcp/mail），has_recurrence，attendee_count */
        fun scheduleOp(opType: String): String = when (opType.lowercase(Locale.ROOT)) {
            "create" -> "schedule_create"
            "update" -> "schedule_update"
            "delete" -> "schedule_delete"
            // 其他取值保留原始大小写
            else -> "schedule_$opType"
        }
        /** 解绑。字段：provider(mail/google/apple/localCalendar) */
        const val UNBIND = "unbind"
        /** 绑定结果。字段：provider(mail/google/apple/localCalendar) success(bool) reason */
        const val BIND_RESULT = "bind_result"
    }

    /**
     * The field names documented here mix camelCase (versionInfo, errorCode) and snake_case
     * (device_id).
     */
    object Ota {
        /** 点击立即升级按钮（用户主动发起固件升级）。字段：versionInfo, device_id */
        const val OTA_START = "ota_start"
        /** 用户取消升级。字段：versionInfo, device_id */
        const val OTA_CANCEL = "ota_cancel"
        /** 固件下载 / 升级失败。字段：reason, versionInfo, errorCode(long), errorMessage(string), device_id */
        const val OTA_FAIL = "ota_fail"
        /** 固件下载 / 升级成功。字段：versionInfo, device_id */
        const val OTA_SUCCESS = "ota_success"
    }

    /**
     * A single snapshot identifier. The device state itself goes in the many fields listed, not in
     * the action string.
     */
    object DeviceStatus {
        /** 设备状态快照上报。字段：dev_sn, firmware_version, ble_state, wifi_ssid,
         *  battery, charging_state, wear_state, rec_state, storage_status, ota_status,
         *  has_sim, lan_ip, language_id, boot_count, shutdown,
         *  bytes_received, bytes_sent, accessing_sign, cloud_bind_bits */
        const val SNAPSHOT = "snapshot"
    }
}
