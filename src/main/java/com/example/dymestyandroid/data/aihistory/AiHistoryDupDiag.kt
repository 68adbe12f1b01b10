/*
 * Inspects a conversation's messages for duplicates and logs what it finds through Timber under
 * one tag. analyzeMessages works on history message objects; analyzeBubbles works on (isUser,
 * text) pairs. Each builds duplicate groups and runs of adjacent repeats, picks one verdict by a
 * fixed priority, then logs a summary line, up to eight lines per finding kind, and one line per
 * item. The object keeps no state, so the two entry points can be called in any order; they share
 * only the normalizeContent and preview helpers.
 */
package com.example.dymestyandroid.data.aihistory

import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import timber.log.Timber

/** Logs diagnostics about duplicated messages in AI conversation history. */
internal object AiHistoryDupDiag {

    /**
     * Shared tag for every log line, so both analyses can be filtered together.
     */
    const val TAG = "AiHistoryDup"

    /**
     * Returns nothing; layer is only a label printed at the start of each log line to tell apart
     * the stage that called it.
     */
    fun analyzeMessages(
        layer: String,
        sourceType: String,
        conversationId: String,
        messages: List<AiConversationHistoryMessageResp>
    ) {
        // Only non-blank user messages and non-hidden assistant messages are considered.
        val visible = messages.filter { m ->
            val role = m.role.orEmpty()
            val content = m.content.orEmpty()
            when {
                content.isBlank() -> false
                role.equals("user", true) -> true
                // Assistant messages are dropped when AiHistoryMapper.isHiddenHistoryPayload
                // returns true for their content; other roles are always dropped.
                role.equals("assistant", true) -> !AiHistoryMapper.isHiddenHistoryPayload(content)
                else -> false
            }
        }

        // Messages with a null id fall into one group, but the id != null check discards that
        // group, so missing ids never count as duplicate ids.
        val dupIds = visible
            .groupBy { it.id }
            .filter { (id, list) -> id != null && list.size > 1 }

        // Keys starting with "|" have no turn id and are ignored.
        val dupTurnRole = visible
            .groupBy { "${it.turnId.orEmpty()}|${it.role.orEmpty().lowercase()}" }
            .filter { (key, list) ->
                !key.startsWith("|") && list.size > 1
            }

        // Because content is normalized, user texts "Hello\n" and " hello" both get the key
        // "user|hello" and form one duplicate group.
        val dupContent = visible
            .groupBy { "${it.role.orEmpty().lowercase()}|${normalizeContent(it.content)}" }
            .filter { (_, list) -> list.size > 1 }

        // Runs are found on the visible list, so a hidden message between two equal messages does
        // not break their run.
        val consecutive = findConsecutiveContentRuns(visible)
        val userCount = visible.count { it.role.equals("user", true) }
        val assistantCount = visible.count { it.role.equals("assistant", true) }
        val uniqueIdCount = visible.mapNotNull { it.id }.distinct().size

        // The first matching case wins: a list with both a duplicate id and an adjacent repeat
        // reports only server_or_payload_dup_id, though all counts still appear in the summary.
        val verdict = when {
            visible.isEmpty() -> "empty"
            dupIds.isNotEmpty() -> "server_or_payload_dup_id"
            dupTurnRole.isNotEmpty() -> "dup_same_turn_role"
            dupContent.isNotEmpty() -> "dup_same_role_content"
            consecutive.isNotEmpty() -> "consecutive_same_content"
            else -> "no_dup_detected"
        }

        Timber.tag(TAG).i(
            "[%s] %s/%s raw=%d visible=%d user=%d assistant=%d uniqId=%d nullId=%d dupIdGroups=%d dupTurnRole=%d dupContent=%d consecRuns=%d verdict=%s",
            layer,
            sourceType,
            conversationId,
            messages.size,
            visible.size,
            userCount,
            assistantCount,
            uniqueIdCount,
            visible.count { it.id == null },
            dupIds.size,
            dupTurnRole.size,
            dupContent.size,
            consecutive.size,
            verdict
        )

        // Each finding kind logs at most eight groups, which bounds the detail output; the
        // per-message dump below is not bounded.
        dupIds.entries.take(8).forEach { (id, list) ->
            Timber.tag(TAG).i(
                "  [%s] DUP_ID id=%s count=%d roles=%s texts=%s",
                layer,
                id,
                list.size,
                list.map { it.role },
                list.map { preview(it.content) }
            )
        }
        dupTurnRole.entries.take(8).forEach { (key, list) ->
            Timber.tag(TAG).i(
                "  [%s] DUP_TURN_ROLE key=%s count=%d ids=%s texts=%s",
                layer,
                key,
                list.size,
                list.map { it.id },
                list.map { preview(it.content) }
            )
        }
        dupContent.entries.take(8).forEach { (key, list) ->
            val role = key.substringBefore('|')
            Timber.tag(TAG).i(
                "  [%s] DUP_CONTENT role=%s count=%d ids=%s turns=%s text=%s",
                layer,
                role,
                list.size,
                list.map { it.id },
                list.map { it.turnId },
                preview(list.firstOrNull()?.content)
            )
        }
        consecutive.take(8).forEach { run ->
            Timber.tag(TAG).i(
                "  [%s] CONSEC start=%d len=%d role=%s ids=%s text=%s",
                layer,
                run.startIndex,
                run.length,
                run.role,
                run.ids,
                preview(run.content)
            )
        }

        // Logs every visible message, indexed by its position in the filtered list, not in the raw
        // input.
        visible.forEachIndexed { index, m ->
            Timber.tag(TAG).i(
                "  [%s] #%d id=%s role=%s turn=%s status=%s sort=%s text=%s",
                layer,
                index,
                m.id,
                m.role,
                m.turnId,
                m.status,
                m.sortOrder,
                preview(m.content)
            )
        }
    }

    /**
     * Each pair's first value marks a user bubble; any false value is labelled assistant.
     */
    fun analyzeBubbles(
        layer: String,
        sourceType: String,
        conversationId: String,
        bubbles: List<Pair<Boolean, String>>
    ) {
        val dupContent = bubbles
            .groupBy { (isUser, content) -> "${if (isUser) "user" else "assistant"}|${normalizeContent(content)}" }
            .filter { (_, list) -> list.size > 1 }

        val consecRuns = mutableListOf<String>()
        var i = 0
        while (i < bubbles.size) {
            val (isUser, content) = bubbles[i]
            // Despite its name, role holds the normalized text of the run's first bubble, which
            // later bubbles are compared against together with the user flag.
            val role = normalizeContent(content)
            var j = i + 1
            while (j < bubbles.size &&
                bubbles[j].first == isUser &&
                normalizeContent(bubbles[j].second) == role
            ) {
                j++
            }
            // Example: bubbles 2, 3 and 4 match, so i=2, j=5 and len=3; i then jumps to 5, so each
            // bubble belongs to at most one run.
            val len = j - i
            if (len >= 2) {
                val roleLabel = if (isUser) "user" else "assistant"
                consecRuns.add("start=$i len=$len role=$roleLabel text=${preview(content)}")
            }
            i = j
        }

        // Same first-match priority as analyzeMessages: a content duplicate hides an adjacent-run
        // verdict.
        val verdict = when {
            bubbles.isEmpty() -> "empty"
            dupContent.isNotEmpty() -> "ui_dup_same_role_content"
            consecRuns.isNotEmpty() -> "ui_consecutive_same_content"
            else -> "ui_no_dup_detected"
        }

        Timber.tag(TAG).i(
            "[%s] %s/%s bubbles=%d dupContent=%d consecRuns=%d verdict=%s",
            layer,
            sourceType,
            conversationId,
            bubbles.size,
            dupContent.size,
            consecRuns.size,
            verdict
        )
        dupContent.entries.take(8).forEach { (key, list) ->
            Timber.tag(TAG).i(
                "  [%s] UI_DUP role=%s count=%d text=%s",
                layer,
                key.substringBefore('|'),
                list.size,
                preview(key.substringAfter('|'))
            )
        }
        consecRuns.take(8).forEach { line ->
            Timber.tag(TAG).i("  [%s] UI_CONSEC %s", layer, line)
        }
        bubbles.forEachIndexed { index, (isUser, content) ->
            Timber.tag(TAG).i(
                "  [%s] bubble#%d role=%s text=%s",
                layer,
                index,
                if (isUser) "user" else "assistant",
                preview(content)
            )
        }
    }

    /**
     * Keeps the first message's original content for the preview and the ids of every message in
     * the run.
     */
    private data class ConsecutiveRun(
        val startIndex: Int,
        val length: Int,
        val role: String?,
        val content: String?,
        val ids: List<Long?>
    )

    // Finds runs of two or more adjacent messages with the same role and normalized content.
    private fun findConsecutiveContentRuns(
        messages: List<AiConversationHistoryMessageResp>
    ): List<ConsecutiveRun> {
        val runs = mutableListOf<ConsecutiveRun>()
        var i = 0
        while (i < messages.size) {
            val role = messages[i].role
            val content = normalizeContent(messages[i].content)
            var j = i + 1
            while (j < messages.size &&
                messages[j].role.equals(role, ignoreCase = true) &&
                normalizeContent(messages[j].content) == content
            ) {
                j++
            }
            val len = j - i
            if (len >= 2) {
                runs.add(
                    ConsecutiveRun(
                        startIndex = i,
                        length = len,
                        role = role,
                        content = messages[i].content,
                        ids = messages.subList(i, j).map { it.id }
                    )
                )
            }
            i = j
        }
        return runs
    }

    /**
     * Used only for comparison keys: "  Hi\r\n" and "hi" both become "hi".
     */
    private fun normalizeContent(content: String?): String =
        content.orEmpty().replace('\n', ' ').replace('\r', ' ').trim().lowercase()

    /**
     * Produces a single-line excerpt for logs: a 100-character text becomes its first 80
     * characters followed by "…(len=100)", and null becomes "<null>".
     */
    private fun preview(text: String?, max: Int = 80): String {
        if (text == null) return "<null>"
        val flat = text.replace('\n', ' ').replace('\r', ' ')
        return if (flat.length <= max) flat else "${flat.take(max)}…(len=${flat.length})"
    }
}
