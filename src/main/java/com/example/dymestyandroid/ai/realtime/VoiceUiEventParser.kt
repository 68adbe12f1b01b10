/*
 * Turns one server message, already parsed as a JSONObject, into a typed VoiceUiEvent by switching
 * on its "type" string and reading the fields of that variant. Optional text fields are normalized
 * so that blank or missing values become null. Optional numbers are read only when their key is
 * present, so an absent value stays null rather than becoming zero. Client actions, location
 * snapshots, capabilities and playback-completion blocks go through private helpers that accept
 * either a nested object or a JSON string holding one, and that accept both camelCase and
 * snake_case key spellings. Messages with an unknown type, or missing a field a variant cannot do
 * without, come back as VoiceUiEvent.Unknown.
 */
package com.example.dymestyandroid.ai.realtime

import org.json.JSONObject

object VoiceUiEventParser {

    /**
     * The result depends only on the keys present in json. Most fields follow two patterns.
     * Strings go through takeIf { isNotBlank() }, so "" and "   " both map to null. Integers check
     * has(...) before optInt, so a sent 0 is kept while a missing key gives null. A few variants
     * (assistant_delta, assistant_end, interrupted) use optInt with -1 instead, so there a missing
     * epoch reads as -1.
     */
    fun parse(json: JSONObject): VoiceUiEvent {
        // A missing "type" yields "" here and falls to the else branch, which reports it as
        // "unknown". "progress" and "tool_progress" build the same ToolProgress, and
        // "assistant_start" and "tts_first_pcm" build the same AssistantStart.
        return when (json.optString("type", "")) {
            "state" -> VoiceUiEvent.ServerState(
                state = json.optString("state"),
                epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                revision = if (json.has("revision")) json.optInt("revision") else null,
                reason = json.optString("reason").takeIf { it.isNotBlank() },
                appendMode = json.optBoolean("appendMode", false),
                userText = json.optString("userText").takeIf { it.isNotBlank() },
                userTextMode = json.optString("userTextMode").takeIf { it.isNotBlank() },
                inputClosed = json.optBoolean("inputClosed", false),
            )
            "transcript" -> VoiceUiEvent.Transcript(
                text = json.optString("text"),
                final = json.optBoolean("final", false),
                language = json.optString("language").takeIf { it.isNotBlank() },
                source = json.optString("source").takeIf { it.isNotBlank() },
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                revision = if (json.has("revision")) json.optInt("revision") else null,
                utteranceId = json.optString("utteranceId").takeIf { it.isNotBlank() },
                appendMode = json.optBoolean("appendMode", false),
            )
            "tool_progress" -> VoiceUiEvent.ToolProgress(
                stage = json.optString("stage").takeIf { it.isNotBlank() },
                message = json.optString("message").trim().takeIf { it.isNotEmpty() },
                messageKey = json.optString("messageKey").takeIf { it.isNotBlank() },
                tools = buildList {
                    // The tools array is optional: when it is absent the list is empty, and blank
                    // entries are dropped, so ["search", "", "maps"] becomes ["search", "maps"].
                    val arr = json.optJSONArray("tools")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            arr.optString(i)?.takeIf { it.isNotBlank() }?.let(::add)
                        }
                    }
                },
            )
            "progress" -> VoiceUiEvent.ToolProgress(
                stage = json.optString("stage").takeIf { it.isNotBlank() },
                message = json.optString("message").trim().takeIf { it.isNotEmpty() },
                messageKey = json.optString("messageKey").takeIf { it.isNotBlank() },
                tools = buildList {
                    // Same tools handling as the tool_progress branch: a missing array gives an
                    // empty list and blank names are skipped.
                    val arr = json.optJSONArray("tools")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            arr.optString(i)?.takeIf { it.isNotBlank() }?.let(::add)
                        }
                    }
                },
            )
            "tool_call" -> VoiceUiEvent.ToolCall(
                toolName = json.optString("toolName").ifBlank { json.optString("name") }.takeIf { it.isNotBlank() },
                callId = json.optString("callId").takeIf { it.isNotBlank() },
                arguments = json.opt("arguments")?.toString(),
            )
            "transcript_held" -> VoiceUiEvent.TranscriptHeld(
                utteranceId = json.optString("utteranceId").takeIf { it.isNotBlank() },
                reason = json.optString("reason").takeIf { it.isNotBlank() },
                text = json.optString("text").takeIf { it.isNotBlank() },
            )
            "tool_result" -> VoiceUiEvent.ToolResult(
                toolName = json.optString("toolName").takeIf { it.isNotBlank() },
                status = json.optString("status").takeIf { it.isNotBlank() },
                summary = json.optString("summary").takeIf { it.isNotBlank() },
                parameters = jsonValueToParamMap(json.opt("parameters")),
            )
            "conversation_end" -> VoiceUiEvent.ConversationEnd(
                reason = json.optString("reason").takeIf { it.isNotBlank() },
                playbackStatus = json.optString("playbackStatus").takeIf { it.isNotBlank() },
            )
            "client_action" -> {
                // Both action and module are required; if either is blank the message becomes
                // Unknown("client_action") rather than a ClientAction with empty routing fields.
                val action = json.optString("action")
                val module = json.optString("module")
                if (action.isNotBlank() && module.isNotBlank()) {
                    // params comes from resolveClientActionParams, which looks for the payload in
                    // several places and then copies workflow association keys from the top level.
                    VoiceUiEvent.ClientAction(
                        action = action,
                        module = module,
                        params = resolveClientActionParams(json),
                        epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                        turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                    )
                } else {
                    VoiceUiEvent.Unknown(json.optString("type"))
                }
            }
            "location_snapshot" -> parseLocationSnapshotEvent(json)
            "location_required" -> {
                // The request id may be spelled locationRequestId, location_request_id or
                // requestId, tried in that order; if all three are blank, the early return turns
                // the whole message into Unknown("location_required").
                val locationRequestId = json.optString("locationRequestId")
                    .ifBlank { json.optString("location_request_id") }
                    .ifBlank { json.optString("requestId") }
                    .takeIf { it.isNotBlank() }
                    ?: return VoiceUiEvent.Unknown(json.optString("type"))
                // The prompt block may arrive as permissionPrompt or permission_prompt; only a
                // JSON object value is picked up here.
                val permissionPrompt = json.optJSONObject("permissionPrompt")
                    ?: json.optJSONObject("permission_prompt")
                // Prompt text prefers the block's "text", then its "message", then a top-level
                // "permissionPromptText"; if none is non-blank it stays null.
                val promptText = permissionPrompt?.optString("text")?.takeIf { it.isNotBlank() }
                    ?: permissionPrompt?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: json.optString("permissionPromptText").takeIf { it.isNotBlank() }
                // locationContextId and sessionId each try the camelCase key first, then the
                // snake_case one.
                VoiceUiEvent.LocationRequired(
                    locationRequestId = locationRequestId,
                    locationContextId = json.optString("locationContextId")
                        .ifBlank { json.optString("location_context_id") }
                        .takeIf { it.isNotBlank() },
                    permissionPromptText = promptText,
                    turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                    purpose = json.optString("purpose").takeIf { it.isNotBlank() },
                    sessionId = json.optString("sessionId")
                        .ifBlank { json.optString("session_id") }
                        .takeIf { it.isNotBlank() },
                )
            }
            "language_locked" -> VoiceUiEvent.LanguageLocked(
                confirmedLanguage = json.optString("confirmedLanguage").takeIf { it.isNotBlank() },
                reason = json.optString("reason").takeIf { it.isNotBlank() },
            )
            "agent_session_end" -> VoiceUiEvent.AgentSessionEnd(
                reason = json.optString("reason").takeIf { it.isNotBlank() },
                detail = json.optString("detail").takeIf { it.isNotBlank() },
                pending = json.optBoolean("pending", false),
                inputClosed = json.optBoolean("inputClosed", false),
                epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                revision = if (json.has("revision")) json.optInt("revision") else null,
            )
            "user_waiting" -> VoiceUiEvent.UserWaiting(
                reason = json.optString("reason").takeIf { it.isNotBlank() },
                text = json.optString("text").takeIf { it.isNotBlank() },
                pendingText = json.optString("pendingText").takeIf { it.isNotBlank() },
            )
            "assistant_start" -> VoiceUiEvent.AssistantStart(
                epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                sampleRate = if (json.has("sampleRate")) json.optInt("sampleRate") else null,
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                revision = if (json.has("revision")) json.optInt("revision") else null,
                responseId = json.optString("responseId").takeIf { it.isNotBlank() },
            )
            "tts_first_pcm" -> VoiceUiEvent.AssistantStart(
                epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                sampleRate = if (json.has("sampleRate")) json.optInt("sampleRate") else null,
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                revision = if (json.has("revision")) json.optInt("revision") else null,
                responseId = json.optString("responseId").takeIf { it.isNotBlank() },
            )
            "assistant_delta" -> VoiceUiEvent.AssistantDelta(
                epoch = json.optInt("epoch", -1),
                text = json.optString("text"),
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
            )
            "assistant_end" -> VoiceUiEvent.AssistantEnd(
                epoch = json.optInt("epoch", -1),
                text = json.optString("text"),
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
            )
            "speech_start" -> VoiceUiEvent.SpeechStart(
                utteranceId = json.optString("utteranceId").takeIf { it.isNotBlank() },
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                interrupted = json.optBoolean("interrupted", false),
                pendingBargeIn = json.optBoolean("pendingBargeIn", false),
            )
            "speech_end" -> VoiceUiEvent.SpeechEnd(
                utteranceId = json.optString("utteranceId").takeIf { it.isNotBlank() },
            )
            "client_playback_ready" -> {
                // caps is null when "capabilities" is missing, JSON null, or neither an object nor
                // a string holding one. capabilitiesPresent therefore records whether a usable
                // block was sent, and the ack flag stays null otherwise.
                val caps = parseCapabilities(json.opt("capabilities"))
                VoiceUiEvent.ClientPlaybackReady(
                    epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                    capabilitiesPresent = caps != null,
                    capabilitiesPlaybackCompletionAck = caps?.playbackCompletionAck,
                )
            }
            "playback_completion_required" -> {
                // A playback token is required; without a non-blank playbackToken the message is
                // reported as Unknown("playback_completion_required").
                val token = json.optString("playbackToken").takeIf { it.isNotBlank() }
                    ?: return VoiceUiEvent.Unknown(json.optString("type"))
                // generation is read as a Long, while epoch, revision, duration and the sequence
                // numbers are Ints; each is null when its key is absent.
                VoiceUiEvent.PlaybackCompletionRequired(
                    generation = if (json.has("generation")) json.optLong("generation") else null,
                    epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                    turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                    revision = if (json.has("revision")) json.optInt("revision") else null,
                    responseId = json.optString("responseId").takeIf { it.isNotBlank() },
                    playbackToken = token,
                    audioDurationMs = if (json.has("audioDurationMs")) json.optInt("audioDurationMs") else null,
                    firstSequence = if (json.has("firstSequence")) json.optInt("firstSequence") else null,
                    lastSequence = if (json.has("lastSequence")) json.optInt("lastSequence") else null,
                )
            }
            "assistant_audio_end" -> VoiceUiEvent.AssistantAudioEnd(
                epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                drained = json.optBoolean("drained", false),
                fullyPlayed = json.optBoolean("fullyPlayed", false),
                audioDurationMs = if (json.has("audioDurationMs")) json.optInt("audioDurationMs") else null,
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                revision = if (json.has("revision")) json.optInt("revision") else null,
                responseId = json.optString("responseId").takeIf { it.isNotBlank() },
            )
            "interrupt_candidate" -> VoiceUiEvent.InterruptCandidate(
                epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                utteranceId = json.optString("utteranceId").takeIf { it.isNotBlank() },
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
            )
            "interrupted" -> VoiceUiEvent.Interrupted(
                epoch = json.optInt("epoch", -1),
                reason = json.optString("reason").takeIf { it.isNotBlank() },
                responseId = json.optString("responseId").takeIf { it.isNotBlank() },
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
            )
            "error" -> VoiceUiEvent.ServerError(
                stage = json.optString("stage").takeIf { it.isNotBlank() },
                message = json.optString("message").takeIf { it.isNotBlank() },
                epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                code = json.optString("code").takeIf { it.isNotBlank() },
                provider = json.optString("provider").takeIf { it.isNotBlank() },
                requestId = json.optString("requestId").takeIf { it.isNotBlank() },
            )
            "token_will_expire" -> VoiceUiEvent.TokenWillExpire
            "interrupt_cancelled" -> VoiceUiEvent.InterruptCancelled(
                epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                reason = json.optString("reason").takeIf { it.isNotBlank() },
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                utteranceId = json.optString("utteranceId").takeIf { it.isNotBlank() },
            )
            "response_cancelled" -> VoiceUiEvent.ResponseCancelled(
                responseId = json.optString("responseId").takeIf { it.isNotBlank() },
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                revision = if (json.has("revision")) json.optInt("revision") else null,
                committedText = if (!json.isNull("committedText")) json.optString("committedText") else null,
                reason = json.optString("reason").takeIf { it.isNotBlank() },
            )
            "control_snapshot" -> VoiceUiEvent.ControlSnapshot(
                generation = json.optLong("generation", 0L),
                lastEventSeq = json.optLong("lastEventSeq", 0L),
                state = json.optString("state").takeIf { it.isNotBlank() },
                epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                turnId = json.optString("turnId").takeIf { it.isNotBlank() },
                userText = json.optString("userText").takeIf { it.isNotBlank() },
                assistantText = json.optString("assistantText").takeIf { it.isNotBlank() },
                audioPolicyVersion = VoiceAudioPolicy.optAudioPolicyVersion(json),
                audioPolicyApplied = VoiceAudioPolicy.optAudioPolicyApplied(json),
                inputClosed = json.optBoolean("inputClosed", false),
                playbackCompletion = parsePlaybackCompletion(json.opt("playbackCompletion")),
                capabilities = parseCapabilities(json.opt("capabilities")),
            )
            "session_resumed" -> VoiceUiEvent.SessionResumed(
                generation = json.optLong("generation", 0L),
                epoch = if (json.has("epoch")) json.optInt("epoch") else null,
                recoveryPoint = json.optString("recoveryPoint").takeIf { it.isNotBlank() },
            )
            "voice_session_ready" -> VoiceUiEvent.VoiceSessionReady(
                audioPolicyVersion = VoiceAudioPolicy.optAudioPolicyVersion(json),
                audioPolicyApplied = VoiceAudioPolicy.optAudioPolicyApplied(json),
            )
            else -> VoiceUiEvent.Unknown(json.optString("type").ifBlank { "unknown" })
        }
    }

    /**
     * Finds the client action's payload map by trying sources in a fixed order and returning the
     * first match. First comes a "params" value that contains "items". Next comes a "text" string
     * holding a JSON object, used whole if it has "items" or through its "params" otherwise. Then
     * come top-level "items" together with a fixed set of sibling fields. Last comes whatever
     * "params" produced, or an empty map. Every path ends in mergeTopLevelWorkflowFields, so
     * workflow keys sent beside the payload are still carried over.
     */
    internal fun resolveClientActionParams(json: JSONObject): Map<String, Any?> {
        // params may be an object, a JSON string or a Map; the result is null when params is
        // absent or cannot be parsed, and this value is reused by the last fallback.
        val nestedCandidate = jsonValueToParamMap(json.opt("params"))
        // A params map without "items" is not returned yet, so items found in "text" or at the top
        // level take precedence over it.
        if (nestedCandidate?.containsKey("items") == true) {
            return mergeTopLevelWorkflowFields(json, nestedCandidate)
        }
        // The payload may also arrive as a JSON object serialized into "text".
        val textCandidate = json.optString("text").trim()
        // Text is tried as JSON only if it begins with "{" after trimming; a malformed object is
        // swallowed by runCatching and control moves on to the top-level checks.
        if (textCandidate.startsWith("{")) {
            runCatching { JSONObject(textCandidate) }.getOrNull()?.let { textJson ->
                if (textJson.has("items")) {
                    // The whole parsed text object becomes the params, including any keys beside
                    // "items".
                    return mergeTopLevelWorkflowFields(json, textJson.toMap())
                }
                // When the text object has no "items" but has "params", that nested value is used
                // if it converts to a map; otherwise control falls through to the top-level
                // checks.
                if (textJson.has("params")) {
                    jsonValueToParamMap(textJson.opt("params"))
                        ?.let { return mergeTopLevelWorkflowFields(json, it) }
                } else if (textJson.optString("type") == "client_action") {
                    jsonValueToParamMap(textJson.opt("params"))
                        ?.let { return mergeTopLevelWorkflowFields(json, it) }
                }
            }
        }
        // With items at the top level, only the listed keys are copied, so routing fields such as
        // type, action and module stay out of the params.
        if (json.has("items")) {
            val topLevel = json.toMap()
            return mergeTopLevelWorkflowFields(
                json,
                topLevel.filterKeys {
                    // For example,
                    // {"type":"client_action","action":"a","module":"m","items":[],"title":"T","workflowId":"w"}
                    // keeps items, title and workflowId.
                    it in setOf(
                        "items",
                        "timezone",
                        "rangeLabel",
                        "startLocal",
                        "endLocalExclusive",
                        "returnedItemCount",
                        "totalCount",
                        "countComplete",
                        "hasMore",
                        "title",
                        "startTime",
                        "endTime",
                        "location",
                        "notes",
                        "reminderEnabled",
                        "reminderMinutesBefore",
                        "reminderTime",
                        "isAllDay",
                        "workflowId",
                        "claimToken",
                        "idempotencyKey",
                    )
                },
            )
        }
        // Reached when no source had items. A params map without items is still used here, and a
        // missing or unparseable params gives an empty map plus any top-level workflow keys.
        return mergeTopLevelWorkflowFields(json, nestedCandidate ?: emptyMap())
    }

    /**
     * The keys that mergeTopLevelWorkflowFields copies from the top level into params, checked in
     * this order.
     */
    private val workflowAssociationKeys = listOf("workflowId", "claimToken", "idempotencyKey")

    /**
     * Returns a copy of params in which each workflow association key that is missing, null or
     * blank is filled from the same key on the top-level json. A value already present in params
     * wins. Top-level values are turned into trimmed strings, so a numeric claimToken of 42
     * becomes "42". The input map itself is not modified.
     */
    private fun mergeTopLevelWorkflowFields(
            json: JSONObject,
            params: Map<String, Any?>,
    ): Map<String, Any?> {
        val merged = params.toMutableMap()
        workflowAssociationKeys.forEach { key ->
            val existingValue = merged[key]
            // Keys that params already holds with a non-blank value are skipped; because of
            // toString and trim, a value of "  " counts as empty and gets replaced.
            if (!existingValue?.toString()?.trim().isNullOrEmpty()) return@forEach
            val topLevelValue = json.opt(key)
            // A top-level JSON null is treated as absent rather than stored as text.
            if (topLevelValue == null || topLevelValue == JSONObject.NULL) return@forEach
            val stringValue = topLevelValue.toString().trim()
            // A top-level value that trims to empty is not written, so the key keeps whatever
            // params had.
            if (stringValue.isNotEmpty()) merged[key] = stringValue
        }
        return merged
    }

    /**
     * Reads the optional capabilities block, given either as an object or as a string holding one.
     * Anything else, including malformed JSON, yields null. Inside the block,
     * playbackCompletionAck is null when absent, so callers can tell "not stated" apart from
     * false.
     */
    private fun parseCapabilities(raw: Any?): VoiceUiEvent.VoiceControlCapabilities? {
        if (raw == null || raw == JSONObject.NULL) return null
        val obj = when (raw) {
            is JSONObject -> raw
            is String -> {
                val text = raw.trim()
                // Strings that do not start with "{" are rejected without an attempt to parse
                // them.
                if (!text.startsWith("{")) return null
                runCatching { JSONObject(text) }.getOrNull() ?: return null
            }
            else -> return null
        }
        return VoiceUiEvent.VoiceControlCapabilities(
            playbackCompletionAck = if (obj.has("playbackCompletionAck")) obj.optBoolean("playbackCompletionAck") else null,
        )
    }

    /**
     * Reads the optional playbackCompletion block the same way parseCapabilities reads its block,
     * with the same fields as the playback_completion_required message. The block is accepted only
     * if it has a non-blank playbackToken; without one the whole block is null, even if other
     * fields are present.
     */
    private fun parsePlaybackCompletion(raw: Any?): VoiceUiEvent.PlaybackCompletionInfo? {
        if (raw == null || raw == JSONObject.NULL) return null
        val obj = when (raw) {
            is JSONObject -> raw
            is String -> {
                val text = raw.trim()
                if (!text.startsWith("{")) return null
                runCatching { JSONObject(text) }.getOrNull() ?: return null
            }
            else -> return null
        }
        // For example, {"generation":3} with no token returns null, while {"playbackToken":"t"}
        // returns info with every other field null.
        val token = obj.optString("playbackToken").takeIf { it.isNotBlank() } ?: return null
        return VoiceUiEvent.PlaybackCompletionInfo(
            generation = if (obj.has("generation")) obj.optLong("generation") else null,
            epoch = if (obj.has("epoch")) obj.optInt("epoch") else null,
            turnId = obj.optString("turnId").takeIf { it.isNotBlank() },
            revision = if (obj.has("revision")) obj.optInt("revision") else null,
            responseId = obj.optString("responseId").takeIf { it.isNotBlank() },
            playbackToken = token,
            audioDurationMs = if (obj.has("audioDurationMs")) obj.optInt("audioDurationMs") else null,
            firstSequence = if (obj.has("firstSequence")) obj.optInt("firstSequence") else null,
            lastSequence = if (obj.has("lastSequence")) obj.optInt("lastSequence") else null,
        )
    }

    /**
     * Builds a LocationSnapshot, accepting camelCase and snake_case keys and some values nested
     * under "answer", "error" or "locationRequest". turnStatus is the only required field; without
     * it the message becomes Unknown with its own type.
     */
    private fun parseLocationSnapshotEvent(json: JSONObject): VoiceUiEvent {
        val turnStatus = json.optString("turnStatus")
            .ifBlank { json.optString("turn_status") }
            .takeIf { it.isNotBlank() }
            ?: return VoiceUiEvent.Unknown(json.optString("type"))
        val answer = json.optJSONObject("answer")
        // Answer content prefers answer.content, then top-level answerContent, then top-level
        // content.
        val answerContent = answer?.optString("content")?.takeIf { it.isNotBlank() }
            ?: json.optString("answerContent").takeIf { it.isNotBlank() }
            ?: json.optString("content").takeIf { it.isNotBlank() }
        val errorObj = json.optJSONObject("error")
        // When an "error" object exists, the message comes only from its message or reason. The
        // top-level errorMessage keys are not consulted, even if the object has neither field.
        val errorMessage = if (errorObj != null) {
            errorObj.optString("message").takeIf { it.isNotBlank() }
                ?: errorObj.optString("reason").takeIf { it.isNotBlank() }
        } else {
            json.optString("errorMessage").takeIf { it.isNotBlank() }
                ?: json.optString("error_message").takeIf { it.isNotBlank() }
        }
        // The nested request block supplies fallbacks for the request id and the turn id when the
        // top level lacks them.
        val locationRequest = json.optJSONObject("locationRequest")
            ?: json.optJSONObject("location_request")
        // Tried in order: top-level locationRequestId, top-level location_request_id, then the
        // same two keys inside the nested block. orEmpty keeps the ifBlank chain going when that
        // block is missing.
        val locationRequestId = json.optString("locationRequestId")
            .ifBlank { json.optString("location_request_id") }
            .ifBlank { locationRequest?.optString("locationRequestId").orEmpty() }
            .ifBlank { locationRequest?.optString("location_request_id").orEmpty() }
            .takeIf { it.isNotBlank() }
        val turnId = json.optString("turnId").takeIf { it.isNotBlank() }
            ?: locationRequest?.optString("turnId")?.takeIf { it.isNotBlank() }
        // A top-level reason wins over error.reason, so reason can differ from the text that
        // errorMessage took from error.message.
        val reason = json.optString("reason").takeIf { it.isNotBlank() }
            ?: errorObj?.optString("reason")?.takeIf { it.isNotBlank() }
        // found defaults to true when the key is absent, so a snapshot counts as found unless it
        // says otherwise.
        return VoiceUiEvent.LocationSnapshot(
            turnStatus = turnStatus,
            turnId = turnId,
            snapshotVersion = when {
                // snapshotVersion is preferred over snapshot_version when both are present; with
                // neither, the version is null.
                json.has("snapshotVersion") -> json.optLong("snapshotVersion")
                json.has("snapshot_version") -> json.optLong("snapshot_version")
                else -> null
            },
            found = if (json.has("found")) json.optBoolean("found", true) else true,
            answerContent = answerContent,
            errorMessage = errorMessage,
            locationRequestId = locationRequestId,
            reason = reason,
        )
    }

    /**
     * Converts a loose value into a String-keyed map. A JSONObject is copied shallowly, a string
     * is parsed only if it begins with "{", and a Map keeps only entries whose key is a String.
     * Null, JSON null, other types, non-object strings and malformed JSON all give null, which
     * callers treat as "no params".
     */
    private fun jsonValueToParamMap(raw: Any?): Map<String, Any?>? {
        if (raw == null || raw == JSONObject.NULL) return null
        return when (raw) {
            is JSONObject -> raw.toMap()
            is String -> {
                val text = raw.trim()
                if (!text.startsWith("{")) return null
                // A parse failure is caught and becomes null instead of being thrown to the
                // caller.
                runCatching { JSONObject(text) }.getOrNull()?.toMap()
            }
            is Map<*, *> -> raw.entries.mapNotNull { (k, v) ->
                (k as? String)?.let { it to v }
            }.toMap()
            else -> null
        }
    }

    /** Shallow JSONObject → Map<String, Any?> conversion; nested values are kept as-is. */
    private fun JSONObject.toMap(): Map<String, Any?> {
        // A JSON null member is stored as the JSONObject.NULL sentinel rather than Kotlin null, so
        // readers of the map may meet either form; keys follow the iteration order of keys().
        val map = mutableMapOf<String, Any?>()
        val keys = this.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = this.opt(key)
        }
        return map
    }
}
