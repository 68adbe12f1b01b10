/*
 * Converts voice-assistant schedule data to and from VoiceScheduleCreateDraft. Raw parameter maps,
 * taken directly or from a successful create_schedule tool result, go through
 * parseScheduleCreateDraft, which normalises the title, booleans, reminder minutes and idempotency
 * key. Drafts are stored as JSON text, and decoding restores only ADDED or FAILED drafts.
 */
@file:JvmName("VoiceScheduleCreateDraftKt")

package com.example.dymestyandroid.ai.realtime

import java.util.UUID
import org.json.JSONObject

fun parseScheduleCreateDraft(params: Map<String, Any?>): VoiceScheduleCreateDraft? {
    // A missing, null or whitespace-only title becomes empty text, so no draft is produced.
    val title = params["title"]?.toString()?.trim().orEmpty()
    if (title.isEmpty()) return null

    // Reminders default to on when neither key spelling holds a readable boolean.
    val reminderEnabled = booleanParam(params, "reminderEnabled", "reminder_enabled") ?: true
    // Numbers are truncated, so 15.7 becomes 15; text such as "30" becomes 30, while "soon"
    // becomes null.
    val reminderMinutes = when (val raw = params["reminderMinutesBefore"]) {
        is Number -> raw.toInt()
        null -> null
        else -> raw.toString().toIntOrNull()
    }

    return VoiceScheduleCreateDraft(
        title = title,
        startTime = params["startTime"]?.toString(),
        endTime = params["endTime"]?.toString(),
        location = params["location"]?.toString(),
        notes = params["notes"]?.toString(),
        reminderEnabled = reminderEnabled,
        reminderMinutesBefore = reminderMinutes,
        reminderTime = params["reminderTime"]?.toString(),
        isAllDay = booleanParam(params, "isAllDay", "is_all_day", "allDay", "all_day"),
        workflowId = stringOrNullCreate(params["workflowId"]),
        claimToken = stringOrNullCreate(params["claimToken"]),
        idempotencyKey = createScheduleIdempotencyKey(params),
    )
}

/**
 * Trims the value and rejects both blank text and the literal text "null", so neither can serve as
 * a key.
 */
private fun Map<String, Any?>.createScheduleIdempotencyKeyText(key: String): String? =
    this[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != null.toString() }

/** Uses `idempotencyKey` if present, otherwise falls back to `workflowId`. */
fun createScheduleIdempotencyKey(params: Map<String, Any?>): String? =
    params.createScheduleIdempotencyKeyText("idempotencyKey")
        ?: params.createScheduleIdempotencyKeyText("workflowId")

/**
 * Builds an [VoiceScheduleCreateStatus.ADDED] draft from a [VoiceUiEvent.ToolResult]
 * for `create_schedule` whose status is `ok`.
 */
fun scheduleCreateDraftFromToolResultContent(content: String): VoiceScheduleCreateDraft? {
    // Malformed JSON or anything the parser rejects yields null rather than an exception.
    val event = runCatching { VoiceUiEventParser.parse(JSONObject(content)) }.getOrNull() ?: return null
    if (event !is VoiceUiEvent.ToolResult ||
        !event.toolName.equals("create_schedule", ignoreCase = true) ||
        !event.status.equals("ok", ignoreCase = true)
    ) {
        return null
    }
    // A successful result without parameters cannot rebuild a draft; parsed drafts are marked
    // ADDED because the tool already reported success.
    val parameters = event.parameters ?: return null
    return parseScheduleCreateDraft(parameters)?.copy(status = VoiceScheduleCreateStatus.ADDED)
}

/**
 * JSONObject.put drops null fields, and decodeScheduleCreateDraft reads missing keys back as null;
 * status is stored by enum name.
 */
fun encodeScheduleCreateDraft(draft: VoiceScheduleCreateDraft): String =
    JSONObject()
        .put("draftId", draft.draftId)
        .put("title", draft.title)
        .put("startTime", draft.startTime)
        .put("endTime", draft.endTime)
        .put("location", draft.location)
        .put("notes", draft.notes)
        .put("reminderEnabled", draft.reminderEnabled)
        .put("reminderMinutesBefore", draft.reminderMinutesBefore)
        .put("reminderTime", draft.reminderTime)
        .put("isAllDay", draft.isAllDay)
        .put("status", draft.status.name)
        .put("workflowId", draft.workflowId)
        .put("claimToken", draft.claimToken)
        .put("idempotencyKey", draft.idempotencyKey)
        .put("createdEventId", draft.createdEventId)
        .toString()

fun decodeScheduleCreateDraft(json: String): VoiceScheduleCreateDraft? {
    val trimmed = json.trim()
    if (trimmed.isEmpty()) return null
    return try {
        val o = JSONObject(trimmed)
        val title = o.optString("title").trim()
        if (title.isEmpty()) return null
        // An unknown or missing status name makes valueOf throw, which becomes null here.
        val status = runCatching { VoiceScheduleCreateStatus.valueOf(o.optString("status").trim()) }.getOrNull()
            ?: return null
        // Only finished drafts are restored; PENDING or CREATING drafts decode to null.
        if (status != VoiceScheduleCreateStatus.ADDED && status != VoiceScheduleCreateStatus.FAILED) return null
        // createdEventId falls back to 0 when absent, and any value of 0 or below is read as no
        // event.
        VoiceScheduleCreateDraft(
            draftId = o.optString("draftId").trim().ifEmpty { UUID.randomUUID().toString() },
            title = title,
            startTime = o.optStringOrNull("startTime"),
            endTime = o.optStringOrNull("endTime"),
            location = o.optStringOrNull("location"),
            notes = o.optStringOrNull("notes"),
            reminderEnabled = o.optBoolean("reminderEnabled", true),
            reminderMinutesBefore = if (o.has("reminderMinutesBefore") && !o.isNull("reminderMinutesBefore")) {
                o.optInt("reminderMinutesBefore")
            } else {
                null
            },
            reminderTime = o.optStringOrNull("reminderTime"),
            isAllDay = if (o.has("isAllDay") && !o.isNull("isAllDay")) o.optBoolean("isAllDay") else null,
            status = status,
            workflowId = o.optStringOrNull("workflowId"),
            claimToken = o.optStringOrNull("claimToken"),
            idempotencyKey = o.optStringOrNull("idempotencyKey"),
            createdEventId = o.optLong("createdEventId").takeIf { id -> id > 0 },
        )
    } catch (e: Throwable) {
        null
    }
}

/**
 * Absent, JSON null and blank values all become null; other values are trimmed.
 */
private fun JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).trim().takeIf { it.isNotEmpty() } else null

/**
 * Blank text becomes null; unlike the idempotency key helper, this keeps the text "null".
 */
private fun stringOrNullCreate(raw: Any?): String? =
    raw?.toString()?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Returns the value of the first key that reads as a boolean and skips unreadable ones: with
 * reminderEnabled = "maybe" and reminder_enabled = 0, the result is false. Non-zero numbers count
 * as true.
 */
private fun booleanParam(params: Map<String, Any?>, vararg keys: String): Boolean? {
    for (key in keys) {
        val raw = params[key] ?: continue
        val parsed = when (raw) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            else -> when (raw.toString().trim().lowercase()) {
                "true", "1", "yes" -> true
                "false", "0", "no" -> false
                else -> null
            }
        } ?: continue
        return parsed
    }
    return null
}
