package com.example.dymestyandroid.ai.continuity

import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.ui.ChatBubbleUi

/**
 * 语音首屏卡片工具函数。
 *
 * 只消费 [AIConvMessage] 上的结构化字段（`scheduleQuery` / `scheduleCreate` / `turnId`），
 * 不合成 `turnId`。
 */
object VoiceScheduleCardHandoff {

    /**
     * 将 [messages] 中带结构化卡片的非用户行，按**所属 user 轮序**挂到对应用户占位 id 下。
     *
     * user 轮序：遍历 [messages] 时，仅 `role == USER` 的消息递增计数（0,1,2…）；首条 user 为 0。
     * 首条 user 之前的卡片被忽略。
     *
     * @return map：key = 用户占位 id `0..n-1`；value = 对应轮次内的结构化卡片气泡列表（按出现顺序）
     */
    fun cardsByUserOrdinal(messages: List<AIConvMessage>): Map<Int, List<ChatBubbleUi>> {
        val out = mutableMapOf<Int, MutableList<ChatBubbleUi>>()
        // Starts at -1 so the first user message becomes 0. User turns with no cards get no map
        // key.
        var userOrdinal = -1
        // Not reset per user turn, so ids stay unique across the whole list: cards in turn 0 get
        // _0_0 and _0_1, and a card in turn 1 gets _1_2.
        var localIndex = 0
        for (message in messages) {
            if (message.role == AIConvMessage.Role.USER) {
                userOrdinal += 1
                continue
            }
            if (message.scheduleQuery == null && message.scheduleCreate == null) {
                continue
            }
            if (userOrdinal < 0) {
                continue
            }
            val bucket = out.getOrPut(userOrdinal) { mutableListOf() }
            bucket +=
                ChatBubbleUi(
                    stableKey = "voice_handoff_schedule_${userOrdinal}_$localIndex",
                    role = "assistant",
                    content = "",
                    scheduleQuery = message.scheduleQuery,
                    scheduleCreate = message.scheduleCreate,
                    turnId = message.turnId,
                )
            localIndex += 1
        }
        return out
    }
}
